/*
 * Credits screen that moves the lines of data/credits.dat by 2 px per tick over the animated
 * dungeon background. reset shows the overlay and places the text at 800. update scrolls every
 * tick and advances the overlay through handleTap until it finishes; after that, the text wraps at
 * the limit and any input sets phase 4 and hides the overlay. When the overlay finishes again in
 * phase 4, handleTap switches to scene 5.
 */
package app.dungeon;

import app.crash.CrashReportException;
import app.engine.ServiceLocator;
import app.input.TouchEvent;
import app.ui.Pointer;
import render.text.Canvas;
import render.text.Tween;

import javax.microedition.khronos.opengles.GL10;

public class CreditsScreen extends DungeonScreen {
    private final String[] lines;
    private int scrollY;
    private int phase;
    private int scrollLimit;

    public CreditsScreen(ServiceLocator services, Canvas renderer, float width, float height) {
        super(services, renderer, width, height);
        try {
            String content = services.getFileReader().read("data/credits.dat");
            this.lines = content.split("\n");
        } catch (CrashReportException e) {
            throw new RuntimeException(e);
        }
        // scroll position at which the credits restart from the bottom
        this.scrollLimit = -800;
        // Example: 50 lines with identity(1, 20) returning 30 give a limit of -800 - 1500 = -2300.
        this.scrollLimit -= this.lines.length
                * this.textRenderer.identity(1, 20);
    }

    /**
     * Advances the overlay one step; once it reports finished, phase 0 becomes 1 and phase 4 moves
     * to scene 5, while any other phase does nothing.
     */
    private void handleTap() {
        Tween overlay = this.sceneManager.getOverlay();
        overlay.advance();
        if (overlay.isFinished())
            if (this.phase == 0) {
                this.phase = 1;
            } else if (this.phase == 4) {
                this.sceneManager.setScene(5);
            }
    }

    @Override
    public void update() {
        TouchEvent input = this.game.getSettings().poll();
        Pointer p = new Pointer(input.x, input.y, input.pressed);
        updateLevel(false);
        // Scrolling runs even while the overlay animates; only the wrap below waits for it to
        // finish.
        this.scrollY -= 2;
        if (this.sceneManager.getOverlay().isFinished()) {
            // Past the limit, the text restarts at 800.
            if (this.scrollY < this.scrollLimit)
                this.scrollY = 800;
            // After the fade, a Back press or a pointer away from (-500, -500) moves to phase 4
            // and hides the overlay.
            if (this.sceneManager.consumeBackPressed() || p.x != -500 || p.y != -500) {
                this.phase = 4;
                this.sceneManager.hideOverlay();
            }
        } else {
            handleTap();
        }
    }

    @Override
    public void draw(GL10 gl) {
        gl.glClear(16640);
        gl.glLoadIdentity();
        gl.glScalef(this.width, this.height, 0.0F);
        this.renderer.begin();
        this.renderer.translate(0, 0);
        drawLevel(false);
        int y2 = this.scrollY;
        this.textBounds.x = 0;
        this.textBounds.y = y2;
        this.textBounds.width = 480;
        this.textBounds.height = 30;
        for (String line : this.lines) {
            if (this.textBounds.y >= -30 && this.textBounds.y < 800) {
                this.textRenderer.enqueue(1, 1, line, 20, this.textBounds, 1, 1, 0.0F, null);
            }
            this.textBounds.y += this.textBounds.height;
        }
    }

    @Override
    public void reset() {
        this.sceneManager.showOverlay();

        this.phase = 0;
        // 800 is the bottom edge of the layout, so the first line starts just below the visible
        // range.
        this.scrollY = 800;
    }
}
