package app.dungeon;

import app.context.AppGlobals;
import app.engine.ServiceLocator;
import app.input.TouchEvent;
import app.stats.GameSocket;
import app.ui.Button;
import app.ui.Pointer;
import game.collision.CollisionChecker;
import javax.microedition.khronos.opengles.GL10;
import render.text.Canvas;
import render.text.GlyphQuad;
import render.text.Tween;

/**
 * The online mode screen.
 */
public class OnlineScreen extends DungeonScreen {
	/** The logo image */
	private final GlyphQuad logoImage;
	/** The connecting image */
	private final GlyphQuad connectingImage;
	/** The failed image */
	private final GlyphQuad failedImage;
	/** The server full image */
	private final GlyphQuad serverFullImage;
	/** The searching for opponent image */
	private final GlyphQuad searchingImage;
	/** The images used for the throbber animation while connecting and searching */
	private final GlyphQuad[] throbberFrames;
	/** The standard play button */
	private final Button standardButton;
	/** The custom play button */
	private final Button customButton;
	/** The help button */
	private final Button helpButton;
	/** The back button */
	private final Button backButton;
	/** The cancel button */
	private final Button cancelButton;
	/** The okay button */
	private final Button okButton;
	/** The current state */
	private volatile int state;
	/** A counter used for throbber advancement */
	private int pulseTimer;
	/** The index of the frame in the throbber animation cycle */
	private int frameIndex;
	/** The intended destination mode when a login is pending */
	private int pendingMode;
	/**
	 * Instantiates a new online screen with the specified services and
	 * dimensions.
	 * 
	 * @param serviceLocator The service locator to use
	 * @param canvas The canvas to use
	 * @param canvasWidth The canvas width
	 * @param canvasHeight The canvas height
	 */
	public OnlineScreen(ServiceLocator serviceLocator, Canvas canvas,
					float canvasWidth, float canvasHeight) {
		super(serviceLocator, canvas, canvasWidth, canvasHeight);
		logoImage = textures.load("gfx/online_screen/logo.png", true);
		connectingImage = textures.load("gfx/online_screen/connecting.png", true);
		failedImage = textures.load("gfx/online_screen/failed.png", true);
		serverFullImage = textures.load("gfx/online_screen/server_full.png", true);
		searchingImage = textures.load(
				"gfx/online_screen/searching_for_opponent.png", true);
		throbberFrames = new GlyphQuad[8];
		for(int i = 0; i < throbberFrames.length; i++) {
			// Frame names are zero-padded by a literal "0", so frame 3 loads
			// large_progress_throbber03.png; this only holds for up to ten frames.
			throbberFrames[i] = textures.load(
					"gfx/online_screen/large_progress_throbber" + "0" + i + ".png",
											true);
		}
		
		standardButton = new Button("gfx/online_screen/standard_button.png",
									serviceLocator.getTextureLoader());
		standardButton.x = 135;
		standardButton.y = 250;
		customButton = new Button("gfx/online_screen/custom_button.png",
								serviceLocator.getTextureLoader());
		customButton.x = 135;
		customButton.y = 350;
		helpButton = new Button("gfx/online_screen/help_button.png", serviceLocator.getTextureLoader());
		helpButton.x = 135;
		helpButton.y = 450;
		backButton = new Button("gfx/title_screen/back_button.png",
								serviceLocator.getTextureLoader());
		backButton.x = 135;
		backButton.y = 650;

		cancelButton = new Button("gfx/online_screen/cancel_button.png",
								serviceLocator.getTextureLoader());
		cancelButton.x = 135;
		cancelButton.y = 480;
		
		okButton = new Button("gfx/game_screen/ok_button.png", serviceLocator.getTextureLoader());
		okButton.x = 135;
		okButton.y = 480;
		
	}
	/**
	 * Disconnects the game socket and sets the connection screen state.
	 */
	private void resetConnection() {
		GameSocket socket = game.getGameSocket();
		// Closing the socket makes a running search thread see a lost connection and stop; state
		// is 1 by then, so that thread does not show the cancel as a failure.
		state = 1;
		socket.close();
	}
	/**
	 * Advances the transition tween and, once it has finished, switches to
	 * the screen chosen by the current state.
	 */
	private void handleInput() {
		Tween tween = sceneManager.getOverlay();
		tween.advance();
		if(tween.isFinished()) {
			// State 0 is the entry transition; when it finishes, the menu becomes active.
			if(state == 0) {
				state = 1;
			}
			else if(state == 9) {
				sceneManager.setScene(8);
			}
			else if(state == 2) {
				sceneManager.setScene(9);
			}
			else if(state == 3) {
				sceneManager.setScene(13);
			}
			else if(state == 10) {
				sceneManager.setScene(1);
			}
		}
	}
	/**
	 * Spawns a thread used to connect to the server and request a game.
	 */
	private void startSearch() {
		// The search runs on its own thread and reports progress only by writing state, which
		// update and draw read on each frame.
		Thread thread = new Thread() {
			@Override
			public void run() {
				GameSocket socket = game.getGameSocket();
				// Any earlier connection is closed first, so each search starts from a fresh
				// connect.
				socket.close();
				socket.connect();
				
				if(!socket.isConnected()) {
					if(state == 4) state = 5;
					return;
				}

				int status = socket.requestStatus(profile.getPlayerName(),
											profile.getPlayerId());
				
				if(!socket.isConnected()) {
					if(state == 4) state = 5;
					return;
				}

				// The server is full; go to the full notification state
				if(status == 3) {
					state = 6;
					socket.close();
					return;
				}

				if(!socket.isConnected()) {
					if(state == 4) state = 5;
					return;
				}

				// From here on the screen shows the searching image until a match reply arrives or
				// the socket drops.
				state = 7;

				boolean finished = false;

				while(!finished && socket.isConnected()) {
					String message = socket.readReply();
					if(message == null) {
						// A null reply ends the search; the check below shows a lost connection.
						break;
					}
					String[] parts = message.split(":");
					// Replies whose first field is not a number are ignored and the loop keeps
					// reading.
					try {
						int code = Integer.parseInt(parts[0]);
						game.getLogger().log("Got back " + message);
						// A code 4 reply carries the opponent id in its second field and the
						// opponent name in its twelfth field.
						if(code == 4) {
							sceneManager.setMatchSeed(Long.parseLong(
																parts[1]));
							sceneManager.setOpponentName(parts[11]);
							game.getBattleState().applyPlayerSetup(parts, true);
							finished = true;
						}
					} catch(NumberFormatException ex) {
					}
				}

				// Cancelling sets state to 1 and closes the socket, which also ends the loop. Only
				// a drop while still searching becomes a failure, so a cancel is not shown as one.
				if(!socket.isConnected()) {
					if(state == 7) state = 5;
					return;
				}
				
				// State 9 keeps the searching image on screen while the transition runs, then
				// handleInput leaves this screen.
				sceneManager.hideOverlay();
				state = 9;
			}
		};
		thread.start();
	}
	@Override
	public void update() {
		// The event is polled before the transition check, so touches during a transition are
		// consumed and dropped.
		TouchEvent event = game.getSettings().poll();
		Pointer pointer = new Pointer(event.x, event.y, event.pressed);

		if(sceneManager.isAdShowing()) {
			return;
		}

		updateLevel(true);

		if(!sceneManager.getOverlay().isFinished()) {
			handleInput();
			return;
		}
		if(tutorial.visible) {
			tutorial.update(pointer, sceneManager.consumeBackPressed());
			// While logging in, the profile status is polled each frame: 2 is a failure and 1 is a
			// success, which resumes the mode chosen before the login.
			if(state == 8) {
				if(profile.getCurrentLevel() == 2) {
					int code = profile.getCurrentScore();
					// An error code of 0 leaves out the error code line.
					String message = "FAILED TO LOGIN."
									+ (code == 0 ? "" :
									"\n ERROR CODE " + code);
					tutorial.setMessage(message);
					state = 1;
				}
				else if(profile.getCurrentLevel() == 1) {
					tutorial.visible = false;
					if(pendingMode == 4) {
						state = 4;
						startSearch();
					}
					else {
						state = 2;
						sceneManager.hideOverlay();
					}
				}
			}
			return;
		}
		switch(state) {
			case 1:
				if(CollisionChecker.collides(standardButton, pointer)) {
					if(profile.getCurrentLevel() == 1) {
						state = 4;
						startSearch();
					}
					else {
						state = 8;
						pendingMode = 4;
						tutorial.showProgress(audio.localize("LOGGING IN..."));
						// The login itself is started through the handler; its result is read back
						// from the profile.
						AppGlobals.handler.sendEmptyMessage(8);
					}
				}
				else if(CollisionChecker.collides(customButton, pointer)) {
					if(profile.getCurrentLevel() == 1) {
						state = 2;
						sceneManager.hideOverlay();
					}
					else {
						state = 8;
						pendingMode = 2;
						tutorial.showProgress(audio.localize("LOGGING IN..."));
						AppGlobals.handler.sendEmptyMessage(8);
					}
				}
				else if(CollisionChecker.collides(helpButton, pointer)) {
					state = 3;
					sceneManager.hideOverlay();
				}
				else if(sceneManager.consumeBackPressed()
						|| CollisionChecker.collides(backButton, pointer)) {
					state = 10;
							sceneManager.hideOverlay();
				}
				break;

			case 4:
				// The timer is reset to 4 and counts down to -1, so the throbber advances on every
				// fifth update. Cancel is only checked on the other four.
				if(--pulseTimer < 0) {
					frameIndex++;
					if(frameIndex >= throbberFrames.length) {
						frameIndex = 0;
					}
					pulseTimer = 4;
				}
				else if(sceneManager.consumeBackPressed()
						|| CollisionChecker.collides(cancelButton, pointer)) {
					resetConnection();
				}
				break;

			case 5: case 6:
				if(sceneManager.consumeBackPressed()
						|| CollisionChecker.collides(okButton, pointer)) {	
					state = 1;
				}
				break;
							
			case 7:
				if(--pulseTimer < 0) {
					frameIndex++;
					if(frameIndex >= throbberFrames.length) {
						frameIndex = 0;
					}
					pulseTimer = 4;
				}
				else if(sceneManager.consumeBackPressed()
						|| CollisionChecker.collides(cancelButton, pointer)) {
					resetConnection();
				}
		}
	}
	@Override
	public void draw(GL10 gl) {
		// Clear the screen and the depth-buffer
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();
		gl.glScalef(width, height, 0);

		renderer.begin();
		renderer.translate(0, 0);
		drawLevel(true);
		switch(state) {
			case 4:
				renderer.drawGlyph(connectingImage, 73, 300);
				renderer.drawGlyph(throbberFrames[frameIndex], 205, 390);
				// Draw the cancel button
				drawGreenButton(cancelButton);
				break;

			case 5:
				// Draw the failure image
				renderer.drawGlyph(failedImage, 73, 220);
				// Draw the okay button
				drawBlueButton(okButton);
				break;

			case 6:
				renderer.drawGlyph(serverFullImage, 86, 300);
				drawBlueButton(okButton);
				break;

			case 7: case 9:
				renderer.drawGlyph(searchingImage, 44, 215);
				renderer.drawGlyph(throbberFrames[frameIndex], 205, 390);
				drawGreenButton(cancelButton);
				break;

			// States 0, 1, 2, 3, 8 and 10 all show the menu, so it stays visible behind
			// transitions and the login message.
			default:
				// The menu with the logo and the mode buttons
				renderer.drawGlyph(logoImage, 8, 52);
				drawRedButton(standardButton);
				drawPurpleButton(customButton);
				drawYellowButton(helpButton);
				drawBlueButton(backButton);
				textBounds.x = 0;
				textBounds.y = 750;
				textBounds.width = 480;
				textBounds.height = 50;
		}
	}
	@Override
	public void reset() {
		sceneManager.showOverlay();
		state = 0;
		game.getSound().playHeroesTheme(!sceneManager.isAdShowing());
	}
}
