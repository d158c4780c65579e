/*
 * Shows a six-page help sequence for online matches. The constructor loads pictures and pre-wraps
 * eleven translated strings. reset starts the entry transition and returns to the first page.
 * update counts pointer releases to turn pages, and draw picks each page's layout from that count.
 * While the overlay tween runs, update only advances it, and tickCount tells the entry fade (0)
 * from the exit fade (2), which leads to scene 11.
 */
package app.dungeon;

import app.engine.ServiceLocator;
import app.input.TouchEvent;
import app.ui.Pointer;
import javax.microedition.khronos.opengles.GL10;
import render.text.Canvas;
import render.text.FillRect;
import render.text.GlyphQuad;
import render.text.Tween;

public class HelpScreen2 extends BaseScreen {
    /**
     * Order matters: draw reads these by index, using entries 0-2, 3, 4, 5, 6-9 and 10 on
     * successive pages.
     */
    private static final String[] HELP_TEXT = {
            "THERE ARE TWO MODES FOR ONLINE MATCHES, FIXED AND CUSTOM.",
            "IN BOTH MODES, PLAYERS MATCH TILES TO ATTACK AND DEFEND AS IN THE OFFLINE GAME.",
            "MONEY TILES ARE REPLACED WITH POINTS TILES.",
            "YOUR OPPONENT'S NAME.",
            "THIS TURN'S REMAINING TIME.",
            "YOUR OPPONENT'S BOARD.",
            "YOU WILL EARN 3 BATTLE POINTS IF YOU WIN A MATCH, AND 1 IF YOU LOSE.",
            "BATTLE POINTS CAN BE USED TO BUY WEAPONS, SHIELDS, POTIONS AND RINGS IN THE CUSTOM MODE.",
            "IN THE FIXED MODE, EACH PLAYER IS GIVEN A STANDARD SWORD, SHIELD AND 3 RANDOM POTIONS.",
            "IN THE CUSTOM MODE, PLAYERS HAVE AN INVENTORY AND CAN CHANGE THEIR EQUIPMENT BEFORE A BATTLE.",
            "THERE IS ALSO A SHOP IN WHICH YOU CAN SPEND YOUR BATTLE POINTS."
    };

    /**
     * Current page, from 0 to 5; draw treats any value above 4 as the last page.
     */
    private int idleFrames;
    private int scrollLimit;
    private int animFrame;

    private final GlyphQuad battlePointIcon;
    private final GlyphQuad[] helpPages;
    private final GlyphQuad[] shopTabs;
    private final String[] helpStrings;

    public HelpScreen2(final ServiceLocator services, final Canvas renderer, float width, float height) {
        super(services, renderer, width, height, true);

        battlePointIcon = textures.load("gfx/item/battle_point.png", true);

        helpPages = new GlyphQuad[10];

        for (int i = 0; i < helpPages.length; i++) {
            // Files 1.png to 10.png are stored at indices 0 to 9.
            helpPages[i] = textures.load("gfx/help_screen/" + (i + 1) + ".png", true);
        }

        shopTabs = new GlyphQuad[3];
        shopTabs[0] = textures.load("gfx/shop_screen/weapons_tab.png", true);
        shopTabs[1] = textures.load("gfx/shop_screen/shields_tab.png", true);
        shopTabs[2] = textures.load("gfx/shop_screen/special_tab.png", true);

        helpStrings = new String[HELP_TEXT.length];

        for (int i = 0; i < HELP_TEXT.length; i++) {
            textBounds.x = 0;
            textBounds.y = 0;
            textBounds.width = 460;
            textBounds.height = 800;

            // Each string is looked up through audio.get and wrapped to a 460-wide box at size 20,
            // and only the first element of the returned array is kept. The bounds are rewritten
            // on each pass because textBounds is shared with draw.
            helpStrings[i] = textRenderer.wrapText(1, audio.get(HELP_TEXT[i]), 20, textBounds)[0];
        }
    }

    /**
     * Runs once per update while the overlay tween is unfinished. When the tween completes,
     * tickCount 0 means the entry fade has just ended and becomes 1, and tickCount 2 means the
     * exit fade has ended and scene 11 is opened. tickCount 1 needs no action.
     */
    private void handleTap() {
        final Tween t = sceneManager.getOverlay();
        t.advance();

        if (t.isFinished()) {
            if (tickCount == 0) tickCount = 1;
            else if (tickCount == 2) sceneManager.setScene(11);
        }
    }

    @Override
    public void update() {
        final TouchEvent te = game.getSettings().poll();
        final Pointer p = new Pointer(te.x, te.y, te.pressed);

        // During a transition no input is read, so taps made during a fade are dropped.
        if (!sceneManager.getOverlay().isFinished()) {
            handleTap();
            return;
        }

        // The Back key starts leaving from any page.
        if (sceneManager.consumeBackPressed()) {
            // Setting tickCount to 2 before hiding the overlay makes handleTap switch scenes when
            // the hide tween ends, instead of treating it as the entry fade.
            tickCount = 2;
            sceneManager.hideOverlay();
        } else if (!p.pressed && p.x != -500 && p.y != -500) {
            // Each release advances one page; releasing past the last page leaves the screen.
            idleFrames++;

            // A release counts only when the pointer x and y are both other than -500. Example: on
            // page 5 a release makes idleFrames 6, which is clamped back to 5 so draw keeps
            // showing the last page during the exit fade.
            if (idleFrames > 5) {
                idleFrames = 5;
                tickCount = 2;
                sceneManager.hideOverlay();
            }
        }
    }

    @Override
    public void draw(final GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        // Scales unit coordinates by the screen factors, so the rest of draw works in a fixed 480
        // by 800 layout.
        gl.glScalef(width, height, 0.0f);

        renderer.begin();
        renderer.translate(0, 0);

        // Tiles the background over the 480 by 800 area, stepping by the texture's size; a partial
        // tile overhangs the edge rather than being cut.
        for (int i = 0; i < 800; i += backgroundTexture.height) {
            for (int j = 0; j < 480; j += backgroundTexture.width) {
                renderer.drawGlyph(backgroundTexture, j, i);
            }
        }

        // Every case sets all four fields of textBounds before each text draw, because one
        // rectangle is reused for every string.
        switch (idleFrames) {
            case 0: {
                textBounds.x = 5;
                textBounds.y = 0;
                textBounds.width = 450;
                textBounds.height = 800;

                textRenderer.draw(1, 1, helpStrings[0], 20, textBounds, 0, 0, 0.0f, null);

                renderer.drawGlyph(helpPages[8], 14, 123);

                textBounds.x = 5;
                textBounds.y = 500;
                textBounds.width = 450;
                textBounds.height = 800;

                textRenderer.draw(1, 1, helpStrings[1], 20, textBounds, 0, 0, 0.0f, null);

                textBounds.x = 5;
                textBounds.y = 650;
                textBounds.width = 450;
                textBounds.height = 800;

                textRenderer.draw(1, 1, helpStrings[2], 20, textBounds, 0, 0, 0.0f, null);

                break;
            }

            case 1: {
                textBounds.x = 5;
                textBounds.y = 0;
                textBounds.width = 450;
                textBounds.height = 800;

                textRenderer.draw(1, 1, helpStrings[3], 20, textBounds, 0, 0, 0.0f, null);

                renderer.drawGlyph(helpPages[8], 14, 123);

                // Together with the next two fills, this darkens the picture with 60% black
                // everywhere except x 14 to 323, y 185 to 229.
                FillRect.fill(14, 123, 452, 62, 0.0f, 0.0f, 0.0f, 0.6f, renderer);

                FillRect.fill(14, 229, 452, 210, 0.0f, 0.0f, 0.0f, 0.6f, renderer);

                FillRect.fill(323, 185, 143, 44, 0.0f, 0.0f, 0.0f, 0.6f, renderer);

                break;
            }

            case 2: {
                textBounds.x = 5;
                textBounds.y = 0;
                textBounds.width = 450;
                textBounds.height = 800;

                textRenderer.draw(1, 1, helpStrings[4], 20, textBounds, 0, 0, 0.0f, null);

                renderer.drawGlyph(helpPages[8], 14, 123);

                // With the next fill, only x 14 to 111, y 123 to 167 of the picture stays
                // undarkened.
                FillRect.fill(111, 123, 355, 44, 0.0f, 0.0f, 0.0f, 0.6f, renderer);

                FillRect.fill(14, 167, 452, 272, 0.0f, 0.0f, 0.0f, 0.6f, renderer);

                break;
            }

            case 3: {
                textBounds.x = 5;
                textBounds.y = 0;
                textBounds.width = 450;
                textBounds.height = 800;

                textRenderer.draw(1, 1, helpStrings[5], 20, textBounds, 0, 0, 0.0f, null);

                renderer.drawGlyph(helpPages[8], 14, 123);

                // With the next fill, only x 346 to 466, y 123 to 229 stays undarkened (14 + 332 =
                // 346, 14 + 452 = 466).
                FillRect.fill(14, 123, 332, 106, 0.0f, 0.0f, 0.0f, 0.6f, renderer);

                FillRect.fill(14, 229, 452, 210, 0.0f, 0.0f, 0.0f, 0.6f, renderer);

                break;
            }

            case 4: {
                textBounds.x = 5;
                textBounds.y = 0;
                textBounds.width = 450;
                textBounds.height = 800;

                textRenderer.draw(1, 1, helpStrings[6], 20, textBounds, 0, 0, 0.0f, null);

                // The icon sits between the top string and the next string, which starts at y 200.
                renderer.drawGlyph(battlePointIcon, 222, 100);

                textBounds.x = 5;
                textBounds.y = 200;
                textBounds.width = 450;
                textBounds.height = 800;

                textRenderer.draw(1, 1, helpStrings[7], 20, textBounds, 0, 0, 0.0f, null);

                textBounds.x = 5;
                textBounds.y = 300;
                textBounds.width = 450;
                textBounds.height = 800;

                textRenderer.draw(1, 1, helpStrings[8], 20, textBounds, 0, 0, 0.0f, null);

                textBounds.x = 5;
                textBounds.y = 400;
                textBounds.width = 450;
                textBounds.height = 800;

                textRenderer.draw(1, 1, helpStrings[9], 20, textBounds, 0, 0, 0.0f, null);

                break;
            }

            default: {
                textBounds.x = 5;
                textBounds.y = 0;
                textBounds.width = 450;
                textBounds.height = 800;

                textRenderer.draw(1, 1, helpStrings[10], 20, textBounds, 0, 0, 0.0f, null);

                renderer.drawGlyph(helpPages[4], 14, 123);
                renderer.drawGlyph(helpPages[9], 30, 328);

                // The three tabs are drawn after helpPages[9] on the same row, y 328, so they
                // appear on top of it, spaced 140 apart starting at x 30.
                renderer.drawGlyph(shopTabs[0], 30, 328);
                renderer.drawGlyph(shopTabs[1], 170, 328);
                renderer.drawGlyph(shopTabs[2], 310, 328);

                break;
            }
        }
    }

    @Override
    public void reset() {
        // Starts the entry fade; update then only advances the tween until handleTap sees it
        // finish with tickCount 0.
        sceneManager.showOverlay();

        tickCount = 0;
        animFrame = textRenderer.identity(1, 30);
        scrollLimit = 800;
        // Every entry to the screen starts again from page 0.
        idleFrames = 0;
    }
}
