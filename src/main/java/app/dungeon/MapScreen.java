/*
 * Shows a scrollable tower of fifty dungeon floors beneath a 64-pixel stats bar, and lets the
 * player enter an unlocked floor, open the shop or inventory, or leave. reset centres the view on
 * the last floor played, enables floors up to one past those completed, starts the entry
 * transition and fetches high scores on a background thread. update turns vertical drags into
 * scrollOffset, rebuilds every floor button's position from it, and records the chosen destination
 * in state before hiding the overlay; handleTap opens the matching scene when that tween ends.
 * draw positions floors from the same scrollOffset and reads highScores under the lock the loader
 * thread uses.
 */
package app.dungeon;

import app.battle.IntQuad;
import app.engine.ServiceLocator;
import app.game.sprites.Player2;
import app.input.TouchEvent;
import app.stats.GameException;
import app.ui.Button;
import app.ui.Pointer;
import game.collision.CollisionChecker;
import java.util.Random;
import javax.microedition.khronos.opengles.GL10;
import render.text.Canvas;
import render.text.FillRect;
import render.text.GlyphQuad;
import render.text.Rect;
import render.text.Tween;

/**
 * Screen showing player stats and dungeon floor progression.
 */
public class MapScreen extends BaseScreen {
    /**
     * Sizes the floor buttons, layouts and scores, and also seeds the layout generator.
     */
    private static final int MAX_FLOORS = 50;

    /**
     * 0 while entering and 1 once the entry fade ends; 2, 3, 4 and 5 mean launch floor, shop,
     * inventory and exit, which handleTap maps to scenes 3, 4, 7 and 1.
     */
    private int state;
    /**
     * Screen y of floor 0's top edge. Floor i's top is scrollOffset minus i floor heights, so
     * larger values reveal higher floors.
     */
    private float scrollOffset;
    /**
     * Holds -500 when no pointer y was present, so the first y sampled after that starts a drag
     * without a jump.
     */
    private int lastTouchY;
    private int selectedFloor;
    /**
     * Blink counters for the shop and inventory buttons, cycling down from 30 to -29.
     */
    private int inventoryBlink;
    private int shopBlink;

    private final GlyphQuad floorTexture;
    private final GlyphQuad[] pillarTextures;
    private final GlyphQuad healthIcon;
    private final GlyphQuad damageIcon;
    private final GlyphQuad armourIcon;

    private final Button shopButton;
    private final Button inventoryButton;
    private final Button exitButton;
    private final Button[] floorButtons;
    private final IntQuad[] floorLayouts;

    private final int scrollMax;
    private final int scrollMin;

    private final Player2 player;
    /**
     * Written by the loader thread and read by draw, both while holding this array's monitor.
     */
    final int[] highScores;
    /**
     * Passed to each floor text draw; its size scales 480 by 736 (the 800-pixel height less the
     * 64-pixel bar) by the screen factors.
     */
    final Rect textRect;

    public MapScreen(final ServiceLocator services, final Canvas renderer, float width, float height) {
        super(services, renderer, width, height, true);

        floorTexture = textures.load("gfx/map_screen/floor.png", true);

        pillarTextures = new GlyphQuad[3];
        pillarTextures[0] = textures.load("gfx/map_screen/pillar_full.png", true);
        pillarTextures[1] = textures.load("gfx/map_screen/pillar_half.png", true);
        pillarTextures[2] = textures.load("gfx/map_screen/pillar_quarter.png", true);

        healthIcon = textures.load("gfx/ui/health_icon.png", true);
        damageIcon = textures.load("gfx/ui/damage_icon.png", true);
        armourIcon = textures.load("gfx/ui/armour_icon.png", true);

        shopButton = new Button("gfx/ui/shop_button.png", textures);
        shopButton.x = 308;
        shopButton.y = 10;

        inventoryButton = new Button("gfx/ui/inventory_button.png", textures);
        inventoryButton.x = 368;
        inventoryButton.y = 10;

        exitButton = new Button("gfx/ui/exit_button.png", textures);
        exitButton.x = 428;
        exitButton.y = 10;

        floorButtons = new Button[MAX_FLOORS];

        // A fixed seed makes every run generate the same pillar layouts.
        final Random rng = new Random(MAX_FLOORS);
        floorLayouts = new IntQuad[MAX_FLOORS];

        for (int i = 0; i < floorLayouts.length; i++) {
            floorLayouts[i] = new IntQuad();

            for (int j = 0; j < floorLayouts[i].values.length; j++) {
                // Each slot gets pillar 0 three times in four, otherwise 1 or 2 with equal chance
                // (about 1 in 8 each). The values index pillarTextures, whose three entries cover
                // every outcome.
                final int r = rng.nextInt(4);

                if (r == 0) {
                    final int v = rng.nextInt(2);

                    if (v == 0) floorLayouts[i].values[j] = 1;
                    else floorLayouts[i].values[j] = 2;
                } else floorLayouts[i].values[j] = 0;
            }

            floorButtons[i] = new Button("gfx/map_screen/enter_button.png", "gfx/map_screen/enter_button_disabled.png",
                    textures);

            floorButtons[i].x = 184;
            // Enter buttons sit 38 pixels below their floor's top, one floor height higher for
            // each floor up.
            floorButtons[i].y = 38 - floorTexture.height * i;
        }

        // scrollMin puts floor 0 flush with the bottom of the 800-pixel area. scrollMax puts floor
        // 49's top at y 64, just under the bar, since (49 heights + 64) minus 49 heights is 64.
        scrollMin = 800 - floorTexture.height;
        scrollMax = floorTexture.height * (MAX_FLOORS - 1) + 64;
        player = services.getPlayer();
        highScores = new int[MAX_FLOORS];

        textRect = new Rect();
        textRect.x = 0;
        textRect.y = 0;
        textRect.width = (int) (width * 480.0f);
        textRect.height = (int) (height * 736.0f);
    }

    /**
     * Called on each update while the overlay tween runs; it advances the tween and acts on state
     * only once the tween has finished.
     */
    private void handleTap() {
        final Tween t = sceneManager.getOverlay();
        t.advance();

        if (t.isFinished()) {
            // Route the next screen based on which overlay was opened.
            if (state == 0) {
                state = 1;
            } else if (state == 3) {
                sceneManager.setScene(4);
            } else if (state == 4) {
                sceneManager.setScene(7);
            } else if (state == 2) {
                sceneManager.setScene(3);
            } else if (state == 5) {
                sceneManager.setScene(1);
            }
        }
    }

    /**
     * Fetches scores off the drawing thread. On GameException, highScores keeps its previous
     * values, which are zero before any successful load; only the first MAX_FLOORS entries of the
     * result are read.
     */
    private void loadHighScores() {
        new Thread() {
            @Override
            public void run() {
                try {
                    final int[] scores = game.getCamera().getLevelScores();

                    synchronized (highScores) {
                        for (int i = 0; i < MAX_FLOORS; i++) {
                            highScores[i] = scores[i];
                        }
                    }
                } catch (GameException e) {
                    // ignore
                }
            }
        }.start();
    }

    @Override
    public void update() {
        final TouchEvent te = game.getSettings().poll();
        final Pointer p = new Pointer(te.x, te.y, te.pressed);

        // Nothing is handled while a full-screen advert is showing, not even the tween.
        if (sceneManager.isAdShowing()) return;

        if (!sceneManager.getOverlay().isFinished()) {
            handleTap();
            return;
        }

        // While the confirmation box is open it receives the pointer and the Back key, and no
        // scrolling or button taps are processed.
        if (tutorial.visible) {
            tutorial.update(p, sceneManager.consumeBackPressed());

            // Only launch when the confirmation was answered affirmatively and the box closed cleanly.
            if (!tutorial.visible && tutorial.result == 1) {
                sceneManager.setLevel(selectedFloor);
                // With the floor already stored through setLevel, state 2 makes handleTap open
                // scene 3 when the hide tween ends.
                state = 2;

                sceneManager.hideOverlay();
            }

            return;
        }

        // Scrolling follows the finger. Example: lastTouchY 300 and currentY 320 add 20 to
        // scrollOffset, moving every floor 20 pixels down, and the clamp then keeps it between
        // scrollMin and scrollMax.
        if (te.currentY == -500) {
            lastTouchY = te.currentY;
        } else {
            if (lastTouchY == -500) lastTouchY = te.currentY;

            if (Math.abs(lastTouchY - te.currentY) != 0) {
                scrollOffset += te.currentY - lastTouchY;

                if (scrollOffset < scrollMin) scrollOffset = scrollMin;
                else if (scrollOffset > scrollMax) scrollOffset = scrollMax;
            }

            lastTouchY = te.currentY;
        }

        // Button positions are rebuilt from scrollOffset on every update. A button reacts only
        // when its y is below 64, so buttons behind the bar can't be tapped; the first hit opens
        // the confirmation and ends the search.
        for (int i = 0; i < MAX_FLOORS; i++) {
            floorButtons[i].y = 38 - floorTexture.height * i + (int) scrollOffset;

            if (floorButtons[i].y > 64) {
                if (CollisionChecker.collides(floorButtons[i], p)) {
                    selectedFloor = i;

                    tutorial.show(audio.get("ENTER FLOOR") + " " + (selectedFloor + 1) + "?", 1);

                    break;
                }
            }
        }

        // Checked after the floor loop, so the same frame can also hit one of these. The chain
        // gives Back or exit priority over inventory, and inventory over shop; marking a button
        // viewed stops its blinking.
        if (sceneManager.consumeBackPressed() || CollisionChecker.collides(exitButton, p)) {
            state = 5;
            sceneManager.hideOverlay();
        } else if (CollisionChecker.collides(inventoryButton, p)) {
            profile.setViewedInventory(true);
            state = 4;
            sceneManager.hideOverlay();
        } else if (CollisionChecker.collides(shopButton, p)) {
            profile.setViewedShop(true);
            state = 3;
            sceneManager.hideOverlay();
        }

        // Example: from 30 the counter falls to 1 over 30 updates (button drawn), then to 0
        // through -29 over 30 more (hidden), and the decrement that reaches -30 resets it to 30.
        inventoryBlink--;

        if (inventoryBlink <= -30) inventoryBlink = 30;

        shopBlink--;

        if (shopBlink <= -30) shopBlink = 30;
    }

    @Override
    public void draw(final GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        gl.glScalef(width, height, 0.0f);

        renderer.begin();
        renderer.translate(0, 0);

        // Walks the floors from 0 upward, with floorScroll as each floor's top, one floor height
        // less per step. Floors wholly above 0 or below 800 are skipped but still step the
        // position.
        int floorScroll = (int) scrollOffset;

        for (int i = 0; i < MAX_FLOORS; i++) {
            if (floorScroll + floorTexture.height < 0 || floorScroll > 800) {
                floorScroll -= floorTexture.height;

                continue;
            }

            renderer.drawGlyph(floorTexture, 0, floorScroll);

            final GlyphQuad tex0 = pillarTextures[floorLayouts[i].values[0]];
            // Pillars stand on a baseline 107 pixels below the floor top; subtracting each
            // texture's height bottom-aligns them whatever their size.
            renderer.drawGlyph(tex0, 44, (floorScroll + 107) - tex0.height);

            final GlyphQuad tex1 = pillarTextures[floorLayouts[i].values[1]];
            renderer.drawGlyph(tex1, 162, (floorScroll + 107) - tex1.height);

            final GlyphQuad tex2 = pillarTextures[floorLayouts[i].values[2]];
            renderer.drawGlyph(tex2, 282, (floorScroll + 107) - tex2.height);

            final GlyphQuad tex3 = pillarTextures[floorLayouts[i].values[3]];
            renderer.drawGlyph(tex3, 404, (floorScroll + 107) - tex3.height);

            if (floorButtons[i].disabled) {
                // Locked floors are dimmed with 60% black before their button is drawn, so the
                // button sits on top, undimmed, showing its disabled texture.
                FillRect.fill(0, floorScroll, floorTexture.width, floorTexture.height, 0.0f, 0.0f, 0.0f, 0.6f, renderer);
            }

            renderer.drawGlyph(floorButtons[i].disabled ? floorButtons[i].disabledTexture : floorButtons[i].enabledTexture,
                    floorButtons[i].x, floorButtons[i].y);

            textBounds.x = 6;
            textBounds.y = floorScroll + 6;
            textBounds.width = 110;
            textBounds.height = 108;

            textRenderer.draw(1, 1, audio.get("FLOOR") + "\n" + (i + 1), 30, textBounds, 1, 1, 0.0f, textRect);

            textBounds.x = 340;
            textBounds.y = floorScroll + 6;
            textBounds.width = 134;
            textBounds.height = 54;

            textRenderer.draw(1, 1, audio.get("SCORE") + "\n" + profile.getLevelScore(i), 20, textBounds, 1, 1, 0.0f, textRect);

            textBounds.x = 340;
            textBounds.y = floorScroll + 60;
            textBounds.width = 134;
            textBounds.height = 54;

            // Holds the loader's lock so a partly copied array is never shown.
            synchronized (highScores) {
                textRenderer.draw(1, 1, audio.get("HIGHSCORE") + "\n" + highScores[i], 20, textBounds, 1, 1, 0.0f, textRect);
            }

            floorScroll -= floorTexture.height;
        }

        // The bar is drawn after the floors, so it covers any floor scrolled beneath it.
        FillRect.fill(0, 0, 480, 64, 0.0f, 0.0f, 0.0f, 0.6f, renderer);

        renderer.drawGlyph(healthIcon, 14, 10);

        textBounds.x = 16;
        textBounds.y = 12;
        textBounds.width = 82;
        textBounds.height = 40;

        textRenderer.draw(1, 1, String.valueOf(player.maxHp), 30, textBounds, 2, 1, 0.0f, null);

        renderer.drawGlyph(damageIcon, 114, 10);

        textBounds.x = 116;
        textBounds.y = 12;
        textBounds.width = 82;
        textBounds.height = 40;

        textRenderer.draw(1, 1, String.valueOf(player.weapon.value), 30, textBounds, 2, 1, 0.0f, null);

        renderer.drawGlyph(armourIcon, 214, 10);

        textBounds.x = 216;
        textBounds.y = 12;
        textBounds.width = 82;
        textBounds.height = 40;

        textRenderer.draw(1, 1, String.valueOf(player.shield.value), 30, textBounds, 2, 1, 0.0f, null);

        // Drawn every frame once its screen was visited; otherwise only during the positive half of the
        // blink.
        if (profile.isViewedShop() || (!profile.isViewedShop() && shopBlink > 0)) {
            renderer.drawGlyph(shopButton.enabledTexture, shopButton.x, shopButton.y);
        }

        if (profile.isViewedInventory() || (!profile.isViewedInventory() && inventoryBlink > 0)) {
            renderer.drawGlyph(inventoryButton.enabledTexture, inventoryButton.x, inventoryButton.y);
        }

        renderer.drawGlyph(exitButton.enabledTexture, exitButton.x, exitButton.y);
    }

    @Override
    public void reset() {
        // Example: 2 levels completed gives 3, so floor buttons 0 to 3 are enabled and buttons 4
        // and up are disabled.
        final int unlocked = profile.getLevelsCompleted() + 1;
        // Clears any old drag, so the first touch after entering does not scroll by the distance
        // from a stale position.
        lastTouchY = -500;

        sceneManager.showOverlay();

        state = 0;
        scrollOffset = 800 - floorTexture.height;

        for (int i = 0; i < MAX_FLOORS; i++) {
            floorButtons[i].disabled = i > unlocked;
        }

        // Places the last floor played with its top at y 340, since that top is scrollOffset minus
        // the floor's index times the height; the clamp then stops very low or very high floors
        // from leaving a gap.
        scrollOffset = floorTexture.height * profile.getLastLevelPlayed() + 340.0f;

        if (scrollOffset < scrollMin) {
            scrollOffset = scrollMin;
        } else if (scrollOffset > scrollMax) {
            scrollOffset = scrollMax;
        }

        for (int i = 0; i < MAX_FLOORS; i++) {
            // Positions the buttons now, so draw shows them in place before the next update
            // recomputes them.
            floorButtons[i].y = 38 - floorTexture.height * i + (int) scrollOffset;
        }

        loadHighScores();
        game.getSound().playOverworldMusic(!sceneManager.isAdShowing());
    }
}
