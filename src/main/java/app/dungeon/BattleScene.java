/*
 * Each frame, update polls one touch and advances the overlay tween held by sceneManager. Only
 * once that tween has finished with state 1 does it test the buttons. leave sets state 2 and calls
 * hideOverlay, and the next finished tween then calls setScene(next). reset shows the overlay and
 * sets state 0, so its finished tween makes the menu idle instead. draw repaints the whole frame:
 * the level backdrop first, then the logo and buttons.
 */
package app.dungeon;

import app.context.AppGlobals;
import app.engine.ServiceLocator;
import app.input.TouchEvent;
import app.ui.Button;
import app.ui.Pointer;
import game.collision.CollisionChecker;
import javax.microedition.khronos.opengles.GL10;
import render.text.Canvas;
import render.text.GlyphQuad;
import render.text.Tween;

/**
 * Title menu, scene 1: the way to the map, options, online play and the highscores, and sharing
 * and rating the game. Back leaves the game. Every tenth start-up it asks the platform for a review
 * and waits while that is shown. The state field is 0 while the entry transition runs, 1 when idle
 * and 2 while leaving for the scene in next.
 */
public class BattleScene extends DungeonScreen {
    private int state;
    private int next;
    private final GlyphQuad logoTexture;
    private final Button playButton;
    private final Button onlineButton;
    private final Button highscoresButton;
    private final Button optionsButton;
    private final Button shareButton;
    private final Button rateButton;

    /**
     * The four main buttons share x 135 and step down by 100, and the two small ones share y 660.
     */
    public BattleScene(ServiceLocator serviceLocator, Canvas canvas, float scaleX, float scaleY) {
        super(serviceLocator, canvas, scaleX, scaleY);
        logoTexture = textures.load("gfx/options_screen/logo.png", true);
        playButton = createButton("gfx/title_screen/play_button.png", 135, 250);
        onlineButton = createButton("gfx/title_screen/online_button.png", 135, 350);
        highscoresButton = createButton("gfx/title_screen/highscores_button.png", 135, 450);
        optionsButton = createButton("gfx/title_screen/options_button.png", 135, 550);
        shareButton = createButton("gfx/title_screen/share_button.png", 60, 660);
        rateButton = createButton("gfx/title_screen/rate_button.png", 300, 660);
    }

    /**
     * Button takes its width and height from the loaded image, so only the position is set here.
     */
    private Button createButton(String image, int x, int y) {
        Button button = new Button(image, textures);
        button.x = x;
        button.y = y;
        return button;
    }

    /**
     * State 2 makes update call setScene(next) rather than return to idle when the overlay tween
     * next finishes.
     */
    private void leave(int scene) {
        next = scene;
        state = 2;
        sceneManager.hideOverlay();
    }

    @Override
    public void update() {
        // The touch is polled even while the review shows, so a touch made then is dropped rather
        // than acted on afterwards.
        TouchEvent touchEvent = game.getSettings().poll();
        Pointer pointer = new Pointer(touchEvent.x, touchEvent.y, touchEvent.held);
        // The level updates before the review check, so the backdrop keeps moving while input is
        // frozen.
        updateLevel(false);
        // reset sets this flag, and nothing in this class clears it.
        if (sceneManager.isReviewShowing()) {
            return;
        }
        Tween transition = sceneManager.getOverlay();
        // A running transition blocks all input. When it finishes, state 0 means the entry has
        // ended; state 2 after leave hands over to next.
        if (!transition.isFinished()) {
            transition.advance();
            if (transition.isFinished()) {
                if (state == 0) {
                    state = 1;
                } else {
                    sceneManager.setScene(next);
                }
            }
        } else if (state == 1) {
            // Back is tested first and at most one action fires per frame, so back wins over a
            // tap.
            if (sceneManager.consumeBackPressed()) {
                AppGlobals.handler.sendEmptyMessage(-1);
            } else if (CollisionChecker.collides(playButton, pointer)) {
                leave(2);
            } else if (CollisionChecker.collides(onlineButton, pointer)) {
                leave(11);
            } else if (CollisionChecker.collides(highscoresButton, pointer)) {
                leave(12);
            } else if (CollisionChecker.collides(optionsButton, pointer)) {
                leave(5);
            } else if (CollisionChecker.collides(shareButton, pointer)) {
                // Sharing and rating keep state at 1, so the menu stays usable afterwards.
                AppGlobals.handler.sendEmptyMessage(5);
            } else if (CollisionChecker.collides(rateButton, pointer)) {
                AppGlobals.handler.sendEmptyMessage(6);
            }
        }
    }

    @Override
    public void draw(GL10 gl) {
        gl.glClear(16640);
        gl.glLoadIdentity();
        gl.glScalef(width, height, 0.0f);
        renderer.begin();
        // The canvas keeps an offset set by earlier drawing, so it is reset each frame.
        renderer.setOffset(0, 0);
        // The backdrop is drawn first so the logo and buttons paint over it.
        drawLevel(false);
        renderer.draw(logoTexture, 8, 52);
        drawGreenButton(playButton);
        drawPurpleButton(onlineButton);
        drawYellowButton(highscoresButton);
        drawBlueButton(optionsButton);
        drawPurpleSmallButton(shareButton);
        drawYellowSmallButton(rateButton);
    }

    @Override
    public void reset() {
        // Together with state 0, this makes update treat the next finished tween as the end of the
        // entry transition.
        sceneManager.showOverlay();
        state = 0;
        // The argument is false while an ad is showing.
        game.getSound().playHeroesTheme(!sceneManager.isAdShowing());
        if (sceneManager.isReviewDue()) {
            // The due flag is cleared before the request, so a later reset asks again only if the
            // flag is set anew.
            sceneManager.setReviewDue(false);
            sceneManager.setReviewShowing(true);
            AppGlobals.handler.sendEmptyMessage(11);
        }
    }
}
