/*
 * Base for the game's screens. The constructor takes shared services from the ServiceLocator and,
 * when asked, loads the background and twelve button quads: yellow, red, purple, blue, green and
 * disabled, each in full and small size. Subclasses implement update, draw and reset, and use the
 * draw helpers, which paint a button background and then its icon at the same spot. drawFrame
 * closes a frame by flushing text, overlaying the fade tween and any visible tutorial, and ending
 * the renderer. setTitle fits a title into a fixed box by shrinking its text size.
 */
package app.dungeon;

import app.battle.BillingState;
import app.battle.Profile;
import app.assets.AssetSource;
import app.engine.ServiceLocator;
import app.ui.Button;
import app.ui.MessageBox;
import app.util.Audio;
import render.text.Canvas;
import render.text.FillRect;
import render.text.FontRenderer;
import render.text.GlyphQuad;
import render.text.Rect;
import render.text.TextureLoader;
import render.text.Tween;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.microedition.khronos.opengles.GL10;

public abstract class BaseScreen {
    protected ServiceLocator game;
    /**
     * Supplies the overlay tween and scene switching that drawFrame and subclasses use.
     */
    protected BillingState sceneManager;
    protected Profile profile;
    protected Canvas renderer;
    /**
     * Passed to glScalef by subclass draw methods; layout coordinates themselves stay in the 480
     * by 800 space used by the FillRect calls.
     */
    protected final float width;
    protected final float height;
    /**
     * Shared scratch rectangle, rewritten by setTitle and by subclass draw code before each text
     * call.
     */
    protected Rect textBounds;
    protected int textSize;
    protected int tickCount;
    protected TextureLoader textures;
    protected FontRenderer textRenderer;
    protected NumberFormat numberFormat;
    protected Audio audio;
    /**
     * Its visible flag decides whether drawFrame dims the screen and draws it.
     */
    protected MessageBox tutorial;
    protected GlyphQuad backgroundTexture;
    private GlyphQuad yellowButton;
    private GlyphQuad yellowSmallButton;
    private GlyphQuad redButton;
    private GlyphQuad redSmallButton;
    private GlyphQuad purpleButton;
    private GlyphQuad purpleSmallButton;
    private GlyphQuad blueButton;
    private GlyphQuad blueSmallButton;
    private GlyphQuad greenButton;
    private GlyphQuad greenSmallButton;
    private GlyphQuad disabledButton;
    private GlyphQuad disabledSmallButton;
    protected String title;
    public long lastTime;

    /**
     * With textures false, only the services, profile, renderer, size and textBounds are set.
     * textures, textRenderer, numberFormat, audio, tutorial and every button quad stay null, so
     * drawFrame, setTitle and the draw helpers need a screen built with true.
     */
    public BaseScreen(ServiceLocator services, Canvas renderer, float width, float height, boolean textures) {
        this.game = services;
        this.sceneManager = services.getPlatform();
        this.profile = services.getConfig();
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.textBounds = new Rect();
        if (textures) {
            this.textures = services.getTextureLoader();
            this.textRenderer = services.getFontRenderer();
            this.numberFormat = DecimalFormat.getInstance();
            // Formats in the default locale with at most one fraction digit: 12.75 becomes 12.8.
            this.numberFormat.setMaximumFractionDigits(1);
            this.audio = services.getAudio();
            this.tutorial = services.getMessageBox();
            this.backgroundTexture = this.textures.load("gfx/ui/background.png", true);
            this.yellowButton = this.textures.load("gfx/ui/yellow_button.png", true);
            this.yellowSmallButton = this.textures
                    .load("gfx/ui/yellow_button_small.png", true);
            this.redButton = this.textures.load("gfx/ui/red_button.png", true);
            this.redSmallButton = this.textures.load("gfx/ui/red_button_small.png", true);
            this.purpleButton = this.textures.load("gfx/ui/purple_button.png", true);
            this.purpleSmallButton = this.textures
                    .load("gfx/ui/purple_button_small.png", true);
            this.blueButton = this.textures.load("gfx/ui/blue_button.png", true);
            this.blueSmallButton = this.textures
                    .load("gfx/ui/blue_button_small.png", true);
            this.greenButton = this.textures.load("gfx/ui/green_button.png", true);
            this.greenSmallButton = this.textures
                    .load("gfx/ui/green_button_small.png", true);
            this.disabledButton = this.textures
                    .load("gfx/ui/disabled_button.png", true);
            this.disabledSmallButton = this.textures
                    .load("gfx/ui/disabled_button_small.png", true);
        }
    }

    /**
     * Icon helpers never check a disabled state; the icon is drawn second so it lands on top of
     * the colored background.
     */
    public void drawBlueIcon(GlyphQuad icon, int x, int y) {
        this.renderer.drawQuad(this.blueButton, x, y);
        this.renderer.drawQuad(icon, x, y);
    }

    /**
     * A disabled button swaps its colored background for the shared disabled quad, and the icon is
     * drawn on top either way.
     */
    public void drawBlueButton(Button button) {
        if (button.disabled)
            this.renderer.drawQuad(this.disabledButton, button.x, button.y);
        else
            this.renderer.drawQuad(this.blueButton, button.x, button.y);
        this.renderer.drawQuad(button.icon, button.x, button.y);
    }

    public void drawGreenButton(Button button) {
        if (button.disabled)
            this.renderer.drawQuad(this.disabledButton, button.x, button.y);
        else
            this.renderer.drawQuad(this.greenButton, button.x, button.y);
        this.renderer.drawQuad(button.icon, button.x, button.y);
    }

    public void drawPurpleIcon(GlyphQuad icon, int x, int y) {
        this.renderer.drawQuad(this.purpleButton, x, y);
        this.renderer.drawQuad(icon, x, y);
    }

    public void drawPurpleButton(Button button) {
        if (button.disabled)
            this.renderer.drawQuad(this.disabledButton, button.x, button.y);
        else
            this.renderer.drawQuad(this.purpleButton, button.x, button.y);
        this.renderer.drawQuad(button.icon, button.x, button.y);
    }

    public void drawRedIcon(GlyphQuad icon, int x, int y) {
        this.renderer.drawQuad(this.redButton, x, y);
        this.renderer.drawQuad(icon, x, y);
    }

    public void drawRedButton(Button button) {
        if (button.disabled)
            this.renderer.drawQuad(this.disabledButton, button.x, button.y);
        else
            this.renderer.drawQuad(this.redButton, button.x, button.y);
        this.renderer.drawQuad(button.icon, button.x, button.y);
    }

    /**
     * Small variants switch to the small disabled quad, so a small button keeps its size when
     * disabled.
     */
    public void drawGreenSmallButton(Button button) {
        if (button.disabled)
            this.renderer.drawQuad(this.disabledSmallButton, button.x, button.y);
        else
            this.renderer.drawQuad(this.greenSmallButton, button.x, button.y);
        this.renderer.drawQuad(button.icon, button.x, button.y);
    }

    public void drawPurpleSmallButton(Button button) {
        if (button.disabled)
            this.renderer.drawQuad(this.disabledSmallButton, button.x, button.y);
        else
            this.renderer.drawQuad(this.purpleSmallButton, button.x, button.y);
        this.renderer.drawQuad(button.icon, button.x, button.y);
    }

    public void drawRedSmallButton(Button button) {
        if (button.disabled)
            this.renderer.drawQuad(this.disabledSmallButton, button.x, button.y);
        else
            this.renderer.drawQuad(this.redSmallButton, button.x, button.y);
        this.renderer.drawQuad(button.icon, button.x, button.y);
    }

    public void drawYellowSmallButton(Button button) {
        if (button.disabled)
            this.renderer.drawQuad(this.disabledSmallButton, button.x, button.y);
        else
            this.renderer.drawQuad(this.yellowSmallButton, button.x, button.y);
        this.renderer.drawQuad(button.icon, button.x, button.y);
    }

    /**
     * Meant to be called last in a subclass draw after renderer.begin: it ends the renderer and
     * leaves two GL capabilities disabled for the next frame.
     */
    protected void drawFrame(GL10 gl) {
        // Flushes text queued by draw first, so the fade and tutorial layers cover it.
        this.textRenderer.flush();
        Tween tween = this.sceneManager.getOverlay();
        // While the overlay tween runs, fills the whole 480 by 800 area in the tween's x, y, z
        // color, using its progress as alpha.
        if (!tween.isFinished())
            FillRect.fill(0, 0, 480, 800, tween.x, tween.y, tween.z, tween.progress,
                    this.renderer);
        if (this.tutorial.visible) {
            // A visible tutorial first dims everything with 75% black, then draws its box above
            // the dimming.
            FillRect.fill(0, 0, 480, 800, 0.0f, 0.0f, 0.0f, 0.75f, this.renderer);
            this.tutorial.draw(this.renderer);
        }
        // Renders any text queued after the first flush, so it sits above both overlays.
        this.textRenderer.flush();
        this.renderer.restore();
        this.renderer.end();
        gl.glDisable(3553);
        gl.glDisable(3042);
    }

    public abstract void update();

    public abstract void draw(GL10 gl);

    /**
     * Restores the screen's starting state; CreditsScreen shows the overlay and moves its text
     * back to the start here.
     */
    public abstract void reset();

    public void drawYellowButton(Button button) {
        if (button.disabled)
            this.renderer.drawQuad(this.disabledButton, button.x, button.y);
        else
            this.renderer.drawQuad(this.yellowButton, button.x, button.y);
        this.renderer.drawQuad(button.icon, button.x, button.y);
    }

    /**
     * Wraps the title at size 30 into the box at (38, 608), 404 by 72. If that does not give
     * exactly one line, it rewraps at size 20 and keeps only the first line, dropping the rest.
     * Example: a title that needs two lines at 30 is stored as its first size-20 line, with
     * textSize 20.
     */
    public void setTitle(String title) {
        this.textBounds.x = 38;
        this.textBounds.y = 608;
        this.textBounds.width = 404;
        this.textBounds.height = 72;
        this.textSize = 30;
        String[] strs = this.textRenderer.wrapText(1, title, 30, this.textBounds);
        if (strs.length != 1) {
            this.textSize = 20;
            this.title = this.textRenderer.wrapText(1, title, 20, this.textBounds)[0];
        } else {
            this.title = strs[0];
        }
    }

    /**
     * Looks up the inventory and player from the locator on each call and hands them, with the
     * profile, to the asset source.
     */
    protected void applySettings() {
        AssetSource settings = this.game.getAssets();
        settings.setProfile(this.profile);
        settings.setInventory(this.game.getInventory());
        settings.setPlayer(this.game.getPlayer());
    }
}
