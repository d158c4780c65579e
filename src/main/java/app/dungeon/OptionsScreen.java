/*
 * Runs the options menu: update polls one touch per frame and, once the scene overlay has
 * finished, routes it either to the modal dialog in tutorial or to the sound, sign-in, help, about
 * and back controls. The state field links the steps: reset sets 0, updateTransition turns 0 into
 * 1, presses set 2, 3 or 5 to 7, and the dialog branch returns to 1 when a login, logout or
 * purchase result arrives. The leaving states hide the overlay first and switch scene only when
 * that animation ends.
 */
package app.dungeon;

import app.context.AppGlobals;
import app.engine.ServiceLocator;
import app.input.TouchEvent;
import app.ui.Button;
import app.ui.Pointer;
import game.collision.CollisionChecker;
import game.collision.CollisionUtil;
import javax.microedition.khronos.opengles.GL10;
import render.text.Canvas;
import render.text.GlyphQuad;
import render.text.Tween;

public class OptionsScreen extends app.dungeon.DungeonScreen {
    /**
     * 0 while the overlay enters, 1 while waiting for taps, 2 or 3 while a login or logout is
     * pending, and 5 to 7 while leaving for help, about or back.
     */
    private int state;
    private final GlyphQuad optionsScreenLogoTexture;

    private final GlyphQuad optionsScreenAboutBtnTexture;

    private final app.ui.Button soundButton;

    private final app.ui.Button signButton;

    private final app.ui.Button helpButton;

    private final app.ui.Button backButton;

    public OptionsScreen(ServiceLocator serviceLocator, Canvas canvas, float scaleX, float scaleY) {
        super(serviceLocator, canvas, scaleX, scaleY);
        optionsScreenLogoTexture = textures.load("gfx/options_screen/logo.png", true);
        optionsScreenAboutBtnTexture = textures.load("gfx/options_screen/about_button.png", true);
        soundButton = new Button("gfx/options_screen/sound_on_button.png", "gfx/options_screen/sound_off_button.png", serviceLocator.getTextureLoader());
        soundButton.x = 135;
        soundButton.y = 250;
        signButton = new Button("gfx/options_screen/sign_in_button.png", "gfx/options_screen/sign_out_button.png", serviceLocator.getTextureLoader());
        signButton.x = 135;
        signButton.y = 350;
        helpButton = new Button("gfx/online_screen/help_button.png", serviceLocator.getTextureLoader());
        helpButton.x = 135;
        helpButton.y = 450;
        backButton = new Button("gfx/title_screen/back_button.png", serviceLocator.getTextureLoader());
        backButton.x = 135;
        backButton.y = 650;
    }

    // Advances the screen transition and acts on the pending state once it has finished.
    private void updateTransition() {
        Tween transition = sceneManager.getOverlay();
        transition.advance();
        if (!transition.isFinished()) {
            return;
        }
        // The scene changes only here, after the hide animation has played through.
        if (state == 0) {
            state = 1;
        } else if (state == 7) {
            sceneManager.setScene(1);
        } else if (state == 5) {
            sceneManager.setScene(6);
        } else if (state == 6) {
            sceneManager.setScene(14);
        }
    }

    @Override
    public void update() {
        int errorCode = 0;
        TouchEvent touchEvent = game.getSettings().poll();
        Pointer pointer = new Pointer(touchEvent.x, touchEvent.y, touchEvent.held);
        updateLevel(false);
        if (sceneManager.getOverlay().isFinished()) {
            if (tutorial.visible) {
                // A back press made while the dialog is visible is handed to the dialog.
                tutorial.handleTouch(pointer, sceneManager.consumeBackPressed());
                if (state == 2) {
                    // A login result of 2 is a failure, and a non-zero code from getCurrentScore
                    // is appended, so 17 gives FAILED TO LOGIN., a new line and ERROR CODE 17. A
                    // result of 1 closes the dialog. Any other value keeps state 2, so the check
                    // repeats next frame.
                    if (profile.getCurrentLevel() == 2) {
                        tutorial.showMessage(String.valueOf(String.valueOf(new StringBuilder().append("FAILED TO LOGIN.").append((errorCode = profile.getCurrentScore()) != 0 ? new StringBuilder().append("\n ERROR CODE ").append(errorCode).toString() : "").toString())));
                        state = 1;
                        return;
                    }
                    if (profile.getCurrentLevel() == 1) {
                        tutorial.visible = false;
                        state = 1;
                    }
                } else if (state != 4) {
                    if (state == 3 && profile.getCurrentLevel() == 0) {
                        tutorial.visible = false;
                        state = 1;
                    }
                } else if (sceneManager.getState() == 2) {
                    sceneManager.setState(0);
                    tutorial.showMessage(audio.get("PURCHASE FAILED"));
                    state = 1;
                } else if (sceneManager.getState() == 1) {
                    sceneManager.setState(0);
                    tutorial.showMessage(audio.get("PURCHASE SUCCESSFUL"));
                    state = 1;
                } else if (sceneManager.getState() == 3) {
                    sceneManager.setState(0);
                    tutorial.showMessage(audio.get("PURCHASE PENDING..."));
                    state = 1;
                }
            } else if (state == 1) {
                if (CollisionChecker.collides(soundButton, pointer)) {
                    // Music stops or restarts at once, so the toggle is heard on this screen.
                    if (profile.isSoundEnabled()) {
                        profile.setSoundEnabled(false);
                        game.getSound().stopMusic();
                    } else {
                        profile.setSoundEnabled(true);
                        game.getSound().playHeroesTheme(true);
                    }
                } else if (CollisionChecker.collides(signButton, pointer)) {
                    // A null player id means no one is signed in, so the button logs in; otherwise
                    // it logs out. The progress dialog stays up until the result branch above sees
                    // the outcome.
                    if (profile.getPlayerId() == null) {
                        state = 2;
                        tutorial.showProgress(audio.get("LOGGING IN..."));
                        AppGlobals.handler.sendEmptyMessage(8);
                    } else {
                        state = 3;
                        tutorial.showProgress(audio.get("LOGGING OUT..."));
                        AppGlobals.handler.sendEmptyMessage(9);
                    }
                } else if (CollisionChecker.collides(helpButton, pointer)) {
                    state = 5;
                    sceneManager.hideOverlay();
                } else if (CollisionUtil.overlaps(400, 720, 75, 75, pointer.x, pointer.y, 5, 5)) {
                    state = 6;
                    sceneManager.hideOverlay();
                } else if (sceneManager.consumeBackPressed() || CollisionChecker.collides(backButton, pointer)) {
                    state = 7;
                    sceneManager.hideOverlay();
                }
            }
        } else {
            updateTransition();
        }
    }

    @Override
    public void draw(GL10 gl10) {
        gl10.glClear(16640);
        gl10.glLoadIdentity();
        gl10.glScalef(width, height, 0.0f);
        renderer.begin();
        renderer.setOffset(0, 0);
        drawLevel(false);
        renderer.draw(optionsScreenLogoTexture, 8, 52);
        renderer.draw(optionsScreenAboutBtnTexture, 400, 720);
        // The sound flag, and a getCurrentLevel of 1, each pick which of the button's two images
        // is drawn.
        drawRedIcon(profile.isSoundEnabled() ? soundButton.pressedTexture : soundButton.texture, soundButton.x, soundButton.y);
        drawPurpleIcon(profile.getCurrentLevel() == 1 ? signButton.pressedTexture : signButton.texture, signButton.x, signButton.y);
        drawYellowButton(helpButton);
        drawBlueButton(backButton);
    }

    @Override
    public void reset() {
        // State 0 with the overlay shown keeps taps ignored until updateTransition sees the
        // overlay finish.
        sceneManager.showOverlay();
        state = 0;
    }
}
