/*
 * Shows three highscore boards fetched on a background thread, with a spinner while the fetch runs
 * and a retry page if it fails. reset() shows the overlay, sets tickCount to 0 and starts the
 * fetch. While the overlay tween runs, update() only steps the transition through handleBackPress;
 * afterwards it handles touch scrolling, board paging and the back or retry buttons. The worker
 * thread writes scores, the ranks and the loading flags, which update() and draw() then read.
 */
package app.dungeon;

import app.battle.Bouncer;
import app.engine.ServiceLocator;
import app.input.TouchEvent;
import app.stats.GameApi;
import app.ui.Button;
import app.ui.Pointer;
import game.collision.CollisionChecker;
import javax.microedition.khronos.opengles.GL10;
import render.text.Canvas;
import render.text.GlyphQuad;
import render.text.Rect;
import render.text.Tween;

public class HighscoresScreen extends DungeonScreen {

	/**
	 * Volatile because the worker thread clears it in its finally block while update() and draw()
	 * read it on the render side.
	 */
	private volatile boolean		                       loading;
	private boolean		                       loadSucceeded;
	/**
	 * One row array per board, indexed by boardIndex; every loop over a board stops at the first
	 * null entry.
	 */
	private Bouncer[][]		               scores;

	/**
	 * Counts down each loading tick; the frame advances when it drops below zero, then resets to
	 * 4, so each frame lasts five ticks.
	 */
	private int		                       throbberTicks;
	private int		                       throbberFrame;

	/**
	 * Vertical offset applied only to the campaign board rows in draw(); update() keeps it in
	 * [-1950, 0].
	 */
	private float		                       scrollY;
	/**
	 * -500 is the same value touchEvent.touchY carries when nothing is pressed, so it marks that
	 * no drag is in progress.
	 */
	private int		                       lastTouchY;
	private float		                       scrollVelocity;

	/**
	 * Highlighted rank on board 1, with playerRankFallback used on board 2; both are
	 * Integer.MAX_VALUE when no player id exists, which no 1-based row number matches.
	 */
	private int		                       playerRank;
	private int		                       playerRankFallback;

	private final GlyphQuad		       campaignImage   = this.textures.load("gfx/highscores_screen/campaign.png", true);
	private final GlyphQuad		       versusStandardImage   = this.textures.load("gfx/highscores_screen/versus_standard.png", true);
	private final GlyphQuad		       versusCustomImage   = this.textures.load("gfx/highscores_screen/versus_custom.png", true);

	private final GlyphQuad[]	       throbbers		      = new GlyphQuad[8];

	private final Button		retryButton;

	private final Button		titleBackButton;

	private final Button		highscoresBackButton;
	private final Button		previousButton;
	private final Button		nextButton;
	/**
	 * 0 selects the campaign layout and 1 or 2 the versus layouts; the paging code disables
	 * previous at 0 and next at 2.
	 */
	private int		boardIndex;

	/**
	 * Built in screen pixels from the width and height factors, unlike textBounds, which uses the
	 * 480 by 800 layout.
	 */
	private final Rect		rankRect;

	private final Rect		nameRect;

	public HighscoresScreen(ServiceLocator services, Canvas renderer, float width, float height) {
		super (services, renderer, width, height);

		for (int i = 0; i < throbbers.length; i++) {
			throbbers[i] = this.textures.load("gfx/online_screen/large_progress_throbber0" + i + ".png", true);
		}

		retryButton = new Button("gfx/highscores_screen/retry_button.png", this.textures);
		retryButton.x = 135;
		retryButton.y = 567;

		titleBackButton = new Button("gfx/title_screen/back_button.png", this.textures);
		titleBackButton.x = 135;
		titleBackButton.y = 700;

		previousButton = new Button("gfx/highscores_screen/previous_button.png", this.textures);
		previousButton.x = 20;
		previousButton.y = 700;

		nextButton = new Button("gfx/highscores_screen/next_button.png", this.textures);
		nextButton.x = 340;
		nextButton.y = 700;

		highscoresBackButton = new Button("gfx/highscores_screen/back_button.png", this.textures);
		highscoresBackButton.x = 180;
		highscoresBackButton.y = 700;

		rankRect = new Rect();
		rankRect.x = 0;
		// With a height factor of 1.5 this gives y 180 and height 825.
		rankRect.y = (int) (120 * height);
		rankRect.width = (int) (480 * width);
		rankRect.height = (int) (550 * height);

		nameRect = new Rect();
		nameRect.x = (int) (100 * width);
		nameRect.y = (int) (120 * height);
		nameRect.width = (int) (250 * width);
		nameRect.height = (int) (550 * height);
	}

	private void startLoadingScores() {
		// The flags are set before the thread starts, so the very next update() and draw() already
		// take the loading branch.
		this.loading = true;
		// Starts as success; only an exception in the worker turns it false.
		this.loadSucceeded = true;
		this.playerRank = 0;
		new Thread() {
			@Override
			public void run() {
				try {
					GameApi gameApi = game.getCamera();
					scores = gameApi.getHighscores();
					if (profile.getPlayerId() != null) {
						// Element 0 feeds board 1 and element 1 feeds board 2 in draw().
						int[] positions = gameApi.getPositions(profile.getPlayerId());
						playerRank = positions[0];
						playerRankFallback = positions[1];
					}
					else {
						playerRank = Integer.MAX_VALUE;
						playerRankFallback = Integer.MAX_VALUE;
					}
				} catch (Exception e) {
					e.printStackTrace();
					loadSucceeded = false;
				} finally {
					// Cleared even after a failure, so update() can reach the retry branch.
					loading = false;
				}
			}
		}.start();
	}

	/**
	 * Steps the overlay tween and acts once it finishes: tickCount 0 becomes 1, ending the entry
	 * transition, while tickCount 2, set when leaving, switches to scene 1.
	 */
	private void handleBackPress() {
		Tween transition = sceneManager.getOverlay();
		transition.advance();
		if (transition.isFinished()) {
			if (this.tickCount == 0) {
				this.tickCount = 1;
			}
			else if (this.tickCount == 2) {
				sceneManager.setScene(1);
			}
		}
	}

	@Override
	public void update() {
		TouchEvent touchEvent = game.getSettings().poll();
		Pointer pointer = new Pointer(touchEvent.x, touchEvent.y, touchEvent.pressed);
		updateLevel(false);

		Tween transition = sceneManager.getOverlay();
		// While the overlay animates, input, scrolling and paging are ignored.
		if (!transition.isFinished()) {
			handleBackPress();
		}
		else {
			if (!this.loading) {
				if (this.loadSucceeded) {
					// Shrink speed
					scrollVelocity *= 0.95;
					// Friction example: a velocity of 10 becomes 9.5, then 9.025, and so on, until
					// it falls under 0.05 and snaps to zero.
					if (Math.abs(scrollVelocity) < 0.05) {
						scrollVelocity = 0.0f;
					}

					scrollY += scrollVelocity;
					// Keeps scrollY within [-1950, 0] and stops the motion at either end.
					if (scrollY < -1950) {
						scrollY = -1950;
						scrollVelocity = 0.0f;
					}
					else if (scrollY > 0) {
						scrollY = 0;
						scrollVelocity = 0.0f;
					}

					// Set speed
					if (touchEvent.touchY != -500) {
						scrollVelocity = 0.0f;
						if (lastTouchY == -500) {
							lastTouchY = touchEvent.touchY;
						}

						int movementAmount = Math.abs(lastTouchY - touchEvent.touchY);
						if (movementAmount != 0) {
							scrollVelocity = touchEvent.touchY - lastTouchY;
						}
						lastTouchY = touchEvent.touchY;
					}
					else {
						lastTouchY = touchEvent.touchY;
					}

					// A row whose origin is still 0 is started with its measured name width; every
					// later tick steps it.
					for (Bouncer[] bouncers : scores) {
						for (Bouncer bouncer : bouncers) {
							if (bouncer == null) break;
							if (bouncer.origin == 0) {
								bouncer.start(100, this.textRenderer.measureWidth(1, bouncer.name, 30), 250);
							}
							else {
								bouncer.step();
							}
						}
					}

					// At most one button acts per tick, checked in this order.
					if (CollisionChecker.collides(previousButton, pointer)) {
						this.boardIndex--;
						if (this.boardIndex == 0) {
							scrollY = 0;

							previousButton.disabled = true;
						}
						nextButton.disabled = false;
					}
					else if (CollisionChecker.collides(nextButton, pointer)) {
						this.boardIndex++;
						if (this.boardIndex == 2) {
							nextButton.disabled = true;
						}
						previousButton.disabled = false;
					}
					else if (sceneManager.consumeBackPressed() || CollisionChecker.collides(highscoresBackButton, pointer)) {
						sceneManager.hideOverlay();

						// Leave the screen once the transition has finished
						this.tickCount = 2;
					}
				}
				else {
					if (CollisionChecker.collides(retryButton, pointer)) {
						startLoadingScores();
					}
					else if (sceneManager.consumeBackPressed() || CollisionChecker.collides(titleBackButton, pointer)) {
						sceneManager.hideOverlay();

						// Leave the screen once the transition has finished
						this.tickCount = 2;
					}
				}
			}
			else {
				// Animate throbber
				this.throbberTicks--;
				// Wraps back to frame 0 after the eighth image.
				if (this.throbberTicks < 0) {
					throbberFrame++;
					if (throbberFrame >= throbbers.length) {
						throbberFrame = 0;
					}

					this.throbberTicks = 4;
				}
			}
		}
	}

	@Override
	public void draw(GL10 glGraphics) {
		glGraphics.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		glGraphics.glLoadIdentity();
		glGraphics.glScalef(this.width, this.height, 0.0f);

		this.renderer.beginFrame();
		this.renderer.translate(0, 0);

		drawLevel(false);

		// These three branches match the loading, failed and loaded states used in update().
		if (loading) {
			textBounds.x = 0;
			textBounds.y = 0;
			textBounds.width = 480;
			textBounds.height = 800;
			this.textRenderer.drawText(1, 1, "Retrieving\nHighscores...", 30, this.textBounds, 1, 1, 0.0f, null);

			renderer.drawQuad(throbbers[throbberFrame], 205, 465);
		}
		else if (!loadSucceeded) {
			textBounds.x = 0;
			textBounds.y = 0;
			textBounds.width = 480;
			textBounds.height = 800;
			this.textRenderer.drawText(1, 1, "Failed to\nretrieve Highscores", 30, this.textBounds, 1, 1, 0.0f, null);

			drawGreenButton(retryButton);

			drawBlueButton(titleBackButton);
		}
		else {
			// Rank numbers are 1-based and count every row, including ones skipped as off screen.
			int i = 1;
			int playerRankValue;
			if (boardIndex == 0) {
				renderer.drawQuad(campaignImage, 84, 15);

				textBounds.x = 5;
				textBounds.y = 75;
				textBounds.width = 100;
				textBounds.height = 50;
				this.textRenderer.drawText(1, 1, this.audio.translate("FLOOR"), 30, this.textBounds, 1, 1, 0.0f, null);

				textBounds.x = 100;
				textBounds.width = 250;
				this.textRenderer.drawText(1, 1, this.audio.translate("NAME"), 30, this.textBounds, 1, 1, 0.0f, null);

				textBounds.x = 380;
				textBounds.width = 100;
				this.textRenderer.drawText(1, 1, this.audio.translate("SCORE"), 30, this.textBounds, 1, 1, 0.0f, null);

				// The first row sits below the 75 + 50 header and moves with scrollY; with scrollY
				// -100 it starts at y 25.
				textBounds.y += textBounds.height + scrollY;

				for (Bouncer bouncer : scores[boardIndex]) {
					if (bouncer == null) break;
					// Rows outside 0 to 800 are not drawn, but y still advances, so later rows
					// keep their positions.
					if (textBounds.y >= 0 && textBounds.y < 800) {
						textBounds.x = 5;
						textBounds.width = 50;
						textBounds.height = 50;
						this.textRenderer.drawText(1, 1, String.valueOf(i), 30, this.textBounds, 2, 1, 0.0f, this.rankRect);

						textBounds.x = bouncer.position;
						textBounds.width = 250;
						this.textRenderer.drawText(1, 1, bouncer.name, 30, this.textBounds, 0, 1, 0.0f, this.nameRect);

						textBounds.x = 380;
						textBounds.width = 100;
						this.textRenderer.drawText(1, 1, bouncer.caption, 30, this.textBounds, 2, 1, 0.0f, this.rankRect);
					}

					textBounds.y += textBounds.height;

					i++;
				}
			}
			else {
				// Board 1 uses playerRank and board 2 uses playerRankFallback.
				if (boardIndex == 1) {
					playerRankValue = playerRank;
				}
				else {
					playerRankValue = playerRankFallback;
				}
				if (boardIndex == 1) {
					renderer.drawQuad(versusStandardImage, 10, 16);
				}
				else {
					renderer.drawQuad(versusCustomImage, 3, 24);
				}

				textBounds.y = 125;

				for (Bouncer bouncer : scores[boardIndex]) {
					if (bouncer == null) break;
					textBounds.x = 5;
					textBounds.width = 50;
					textBounds.height = 50;
					// The second argument becomes 4 instead of 1 on the row whose number equals
					// playerRankValue.
					this.textRenderer.drawText(1, playerRankValue == i ? 4 : 1, String.valueOf(i), 30, this.textBounds, 2, 1, 0.0f, null);

					textBounds.x = bouncer.position;
					textBounds.width = 250;
					this.textRenderer.drawText(1, playerRankValue == i ? 4 : 1, bouncer.name, 30, this.textBounds, 0, 1, 0.0f, this.nameRect);

					textBounds.x = 380;
					textBounds.width = 100;
					this.textRenderer.drawText(1, playerRankValue == i ? 4 : 1, bouncer.caption, 30, this.textBounds, 2, 1, 0.0f, null);

					textBounds.y += textBounds.height;

					// Versus boards stop after ten rows, even when more entries exist.
					if (i >= 10) {
						break;
					}

					i++;
				}

				// The position line is drawn only when the profile's current level is 1.
				if (this.profile.getCurrentLevel() == 1) {
					textBounds.x = 0;
					textBounds.y += 10;
					textBounds.width = 480;
					this.textRenderer.drawText(1, 1, audio.translate("CURRENT POSITION:") + " " + playerRankValue, 30, this.textBounds, 1, 1, 0.0f, null);
				}
			}

			drawRedSmallButton(highscoresBackButton);

			drawPurpleSmallButton(previousButton);

			drawGreenSmallButton(nextButton);
		}
	}

	@Override
	public void reset() {
		this.sceneManager.showOverlay();
		// With tickCount 0, finishing the entry transition moves it to 1 instead of leaving the
		// screen.
		this.tickCount = 0;

		startLoadingScores();

		this.boardIndex = 0;
		this.scrollY = 0.0f;

		// Paging starts on board 0, so only next is enabled.
		this.previousButton.disabled = true;
		this.nextButton.disabled = false;
	}
}
