/*
 * Runs one networked two-player match screen: the constructor loads textures and places buttons,
 * reset() seeds and lays out the board, update() advances one frame of logic, and draw() renders
 * that state. A background thread started from handleConnection() queues socket replies in
 * pendingMessages, and update() takes at most one per frame under the same lock. phase drives the
 * flow: reset() sets PHASE_LOAD, the finished overlay moves it to PHASE_WAIT, a code 13 message
 * starts PHASE_COUNTDOWN, and the countdown enters PHASE_MAIN. Leaving goes through PHASE_QUIT,
 * which closes the socket once the overlay finishes.
 */
package app.dungeon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import app.context.AppGlobals;
import app.battle.BattleState;
import app.battle.Board;
import app.battle.Bouncer;
import app.battle.DamageText;
import app.battle.FrameBounds;
import app.battle.Particle;
import app.battle.Popup;
import app.battle.ShopCatalog;
import game.collision.CollisionChecker;
import app.engine.ResourceIndex;
import app.engine.ServiceLocator;
import render.text.Canvas;
import render.text.FillRect;
import render.text.GlyphQuad;
import render.text.Rect;
import render.text.Tween;
import app.input.Settings;
import app.input.TouchEvent;
import app.stats.GameSocket;
import app.game.sprites.DamageDecorationEntity;
import app.game.sprites.Entity;
import app.game.sprites.Player2;
import app.ui.Button;
import app.ui.Pointer;

public class GameScreen extends BaseScreen
{
	/**
	 * Values of phase; update() moves between them and draw() picks banners and full-screen
	 * overlays by them. Besides update(), the receiver thread can also set PHASE_LOST.
	 */
	private static final int PHASE_LOAD			= 0;
	private static final int PHASE_MAIN			= 1;
	private static final int PHASE_WAIT			= 2;
	private static final int PHASE_COUNTDOWN	= 3;
	private static final int PHASE_QUIT			= 4;
	private static final int PHASE_OPPONENT		= 5;
	private static final int PHASE_LOST			= 6;
	private static final int PHASE_RESULT		= 7;
	
	/**
	 * Wall-clock millisecond time at which the round timer reaches zero, set from a code 13
	 * message; "13:90" gives now + 90000.
	 */
	private long endTime;
	/**
	 * Last whole-second value formatted, so timerText is rebuilt only when the displayed second
	 * changes.
	 */
	private long lastSecondsShown;
	private long secondsLeft;
	private String timerText;
	private int phase;
	/**
	 * Frame counter for timed steps: 60 after code 13, 30 after a board retry, 120 from reset(),
	 * and counted down in battle states 8, 9 and 12.
	 */
	private int phaseTicks;
	
	/**
	 * Slot number 1 to 3 while the potion dialog is open, -1 when closed; update() and draw() both
	 * test it against -1.
	 */
	private int selectedPotion;
	/**
	 * Only the first wrapped line of the selected potion's description, shown in the dialog.
	 */
	private String potionText;
	/**
	 * Stays 0 until a code 17 message sets it, or a defeat sets it to 1; the result phase cannot
	 * be left while it is 0 and the socket is still connected.
	 */
	private int score;
	
	/**
	 * Once set by message 12, 18 or 9, update() stops calling updateTimer(), so timerText keeps
	 * its last value.
	 */
	private boolean opponentReady;

	// various images
	private final GlyphQuad gridBorderImage = textures.load("gfx/game_screen/grid_border.png", true);
	/**
	 * Field initializers run after the super constructor, so the inherited texture loader is
	 * already usable here.
	 */
	private final GlyphQuad gridBackgroundImage = textures.load("gfx/game_screen/grid_background.png", true);
	private final GlyphQuad dungeonBorderImage = textures.load("gfx/game_screen/dungeon_border.png", true);
	/**
	 * Indexed by a board cell's frameX in draw(), one image for each of the six tile kinds.
	 */
	private final GlyphQuad[] tileImages = new GlyphQuad[6];
	private final GlyphQuad slimeTileImage;
	/**
	 * Seven images for the small opponent grid; index 6 is the slime tile, and loadGridRow()
	 * accepts only values 0 to 6 so draw() can index this array directly.
	 */
	private final GlyphQuad[] opponentTileImages;
	private final GlyphQuad dungeonWallImage;
	private final GlyphQuad dungeonFloorImage;
	private final GlyphQuad shadowImage;
	private final GlyphQuad heartImage;
	private final GlyphQuad shieldImage;
	private final GlyphQuad swordImage;
	private final GlyphQuad turnsIconImage;
	private final GlyphQuad particleImage;
	private final GlyphQuad fightImage;
	private final GlyphQuad matchImage;
	private final GlyphQuad defeatImage;
	private final GlyphQuad victoryImage;
	private final GlyphQuad readyImage;
	private final GlyphQuad waitImage;
	private final GlyphQuad opponentDisconnectedImage;
	private final GlyphQuad namePanelImage;
	private final GlyphQuad timeLimitIcon;
	private final GlyphQuad connectionLostImage;
	
	/**
	 * Each button is both the hit area update() tests and the image position draw() uses, in 480
	 * by 800 units.
	 */
	private final Button potionSlot1;
	private final Button potionSlot2;
	private final Button potionSlot3;
	private final Button useButton;
	private final Button cancelButton;
	private final Button okButton;
	
	private final BattleState battleState;
	private final Player2 player;
	private final Player2 opponent;
	private final Board board;
	/**
	 * Shared with the receiver thread and used as the lock object by both sides; new messages go
	 * to the end and update() removes from the front.
	 */
	private final List<String> pendingMessages;
	/**
	 * Scrolls the opponent's name; its position becomes the x of the name text in draw().
	 */
	private final Bouncer messageLabel;
	/**
	 * The three rectangles are scaled by width and height, unlike the drawing coordinates, and
	 * their y values match the drawn areas when measured from the bottom: 800 - 22 - 350 = 428 for
	 * the grid, 800 - 480 - 191 = 129 for the dungeon strip, and 800 - 686 - 40 = 74 for the name.
	 */
	private final Rect clipRect;
	private final Rect boardRect;
	private final Rect messageRect;
	
	/**
	 * Loads every image, places the buttons in 480 by 800 units, and takes the board and both
	 * heroes from the shared battle state, with the left hero as the local player.
	 */
	public GameScreen( ServiceLocator services, Canvas canvas, float width, float height )
	{
		super( services, canvas, width, height, true );
		tileImages[0] = textures.load("gfx/grid/attack_tile.png", true);
		tileImages[1] = textures.load("gfx/grid/block_tile.png", true);
		tileImages[2] = textures.load("gfx/grid/points_tile.png", true);
		tileImages[3] = textures.load("gfx/grid/nothing_tile.png", true);
		tileImages[4] = textures.load("gfx/grid/poison_tile.png", true);
		tileImages[5] = textures.load("gfx/grid/null_tile.png", true);
		slimeTileImage = textures.load("gfx/grid/slime_tile.png", true);
		opponentTileImages = new GlyphQuad[7];
		opponentTileImages[0] = textures.load("gfx/grid/opponent_attack_tile.png", true);
		opponentTileImages[1] = textures.load("gfx/grid/opponent_block_tile.png", true);
		opponentTileImages[2] = textures.load("gfx/grid/opponent_points_tile.png", true);
		opponentTileImages[3] = textures.load("gfx/grid/opponent_nothing_tile.png", true);
		opponentTileImages[4] = textures.load("gfx/grid/opponent_poison_tile.png", true);
		opponentTileImages[5] = textures.load("gfx/grid/opponent_null_tile.png", true);
		opponentTileImages[6] = textures.load("gfx/grid/opponent_slime_tile.png", true);
		dungeonWallImage = textures.load("gfx/dungeon/dungeon_wall.png", true);
		dungeonFloorImage = textures.load("gfx/dungeon/dungeon_floor.png", true);
		shadowImage = textures.load("gfx/dungeon/shadow.png", true);
		heartImage = textures.load("gfx/game_screen/heart.png", true);
		shieldImage = textures.load("gfx/game_screen/shield.png", true);
		swordImage = textures.load("gfx/game_screen/sword.png", true);
		turnsIconImage = textures.load("gfx/game_screen/turns_icon.png", true);
		particleImage = textures.load("gfx/game_screen/particle.png", true);
		fightImage = textures.load("gfx/game_screen/fight.png", true);
		matchImage = textures.load("gfx/game_screen/match.png", true);
		defeatImage = textures.load("gfx/game_screen/defeat.png", true);
		victoryImage = textures.load("gfx/game_screen/victory.png", true);
		readyImage = textures.load("gfx/game_screen/ready.png", true);
		waitImage = textures.load("gfx/game_screen/wait.png", true);
		opponentDisconnectedImage =  textures.load("gfx/game_screen/opponent_disconnected.png", true);
		namePanelImage =  textures.load("gfx/game_screen/name_panel.png", true);
		timeLimitIcon = textures.load("gfx/game_screen/time_limit_icon.png", true);
		connectionLostImage = textures.load("gfx/game_screen/connection_lost.png", true);
		potionSlot1 = new Button( "gfx/game_screen/potion_holder.png", this.textures );
		potionSlot1.x = 66;
		potionSlot1.y = 340;
		potionSlot2 = new Button( "gfx/game_screen/potion_holder.png", this.textures );
		potionSlot2.x = 206;
		potionSlot2.y = 340;
		potionSlot3 = new Button( "gfx/game_screen/potion_holder.png", this.textures );
		potionSlot3.x = 348;
		potionSlot3.y = 340;
		useButton = new Button( "gfx/game_screen/use_button.png", this.textures );
		useButton.x = 61;
		useButton.y = 240;
		cancelButton = new Button( "gfx/game_screen/cancel_button.png", this.textures );
		cancelButton.x = 281;
		cancelButton.y = 240;
		okButton = new Button( "gfx/game_screen/ok_button.png", services.getTextureLoader() );
		okButton.x = 135;
		okButton.y = 500;
		battleState = services.getBattleState();
		player = battleState.getLeftHero();
		opponent = battleState.getOpponent(player);
		board = battleState.getBoard();
		pendingMessages = new ArrayList<String>();
		messageLabel = new Bouncer( "", "" );
		clipRect = new Rect();
		clipRect.x = 0;
		clipRect.y = (int)(22*height);
		clipRect.width = (int)(480*width);
		// Seven rows of 50 units each: 24 + 6 + 20 = 50, giving 350.
		clipRect.height = (int)(((24 + 6 + 20)*7)*height);
		boardRect = new Rect();
		boardRect.x = (int)(20*width);
		boardRect.y = (int)(480*height);
		boardRect.width = (int)(20*22 * width);
		boardRect.height = (int)(191 * height);
		messageRect = new Rect();
		messageRect.x = (int)(16*width);
		messageRect.y = (int)(686*height);
		messageRect.width = (int)(305f*width);
		messageRect.height = (int)(40f*height);
	}

	/**
	 * Example: 125400 ms left gives 125 s, so minutes 2 and seconds 5, shown "02:05"; 120 s gives
	 * "02:00". Integer division truncates, so 0.9 s left already reads 00:00, and a time past
	 * endTime is clamped to 0.
	 */
	private void updateTimer()
	{
		secondsLeft = (endTime - System.currentTimeMillis()) / 1000;
		if ( secondsLeft < 0 )
			secondsLeft = 0;
		if ( lastSecondsShown != secondsLeft )
		{
			lastSecondsShown = secondsLeft;
			int minutes = (int)secondsLeft / 60;
			long seconds = secondsLeft - (minutes * 60);
			if ( secondsLeft > 0 )
			{
				// seconds is already 0 to 59 here, so this test picks out exact whole minutes.
				if ( seconds % 60 == 0 )
					timerText = String.format( Locale.ENGLISH, "%02d:00", minutes );
				else
					timerText = String.format( Locale.ENGLISH, "%02d:%02d", minutes, seconds );
			}
			else
			{
				timerText = String.format( Locale.ENGLISH, "00:00", minutes, seconds );
			}
		}
	}
	
	/**
	 * Takes the potion out of the selected slot, emptying the slot, then applies its effect by
	 * value: 0 to 2 heal 10, 25 or 50, 3 to 5 add the same amounts to ringBonus, 6 adds a move, 7
	 * and 8 raise a skill by one, 9 arms the bomb. Other values apply nothing, but the slot is
	 * still emptied, the opponent is told and the fee is charged. Any selection other than 1 or 2
	 * uses slot 3, and the slot must hold a potion, which update() checks before selectPotion().
	 */
	private void useSelectedPotion()
	{
		int bonusType;
		Entity potion;
		if ( selectedPotion == 1 )
		{
			potion = player.potion1;
			player.potion1 = null;
		}
		else if ( selectedPotion == 2 )
		{
			potion = player.potion2;
			player.potion2 = null;
		}
		else
		{
			potion = player.potion3;
			player.potion3 = null;
		}
		bonusType = potion.value;
		if ( bonusType == 0 )
			player.heal( 10 );
		else if ( bonusType == 1 )
			player.heal( 25 );
		else if ( bonusType == 2 )
			player.heal( 50 );
		else if ( bonusType == 3 )
			player.ringBonus += 10;
		else if ( bonusType == 4 )
			player.ringBonus += 25;
		else if ( bonusType == 5 )
			player.ringBonus += 50;
		else if ( bonusType == 6 )
			board.addMove();
		else if ( bonusType == 7 )
			player.weaponSkillBonus += 1;
		else if ( bonusType == 8 )
			player.armorSkillBonus += 1;
		else if ( bonusType == 9 )
			board.armBomb();
		// The opponent gets the zero-based slot, so slot 2 sends 1.
		game.getGameSocket().sendValue(selectedPotion - 1);
		battleState.chargeFee();
		selectedPotion = -1;
	}
	
	/**
	 * Runs on its own thread: sends code 11, then queues every non-null reply under the
	 * pendingMessages lock, which update() also takes before reading. A null reply on a dropped
	 * connection ends the loop, with PHASE_LOST unless the result phase is already showing.
	 */
	private void startReceiver()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				GameSocket socket = game.getGameSocket();
				// Sent before the first read.
				socket.sendCode( 11 );
				while (true)
				{
					String input = socket.readReply();
					if ( input != null )
					{
						synchronized (pendingMessages)
						{
							game.getLogger().debug("Received " + input);
							pendingMessages.add(input);
						}
					}
					else if (!socket.isConnected())
					{
						// A match that has reached the result screen keeps it instead of switching
						// to the connection-lost overlay.
						if (phase != PHASE_RESULT)
							phase = PHASE_LOST;
						break;
					}
				}
			}
		}.start();
	}
	
	/**
	 * Advances the overlay tween once per call and acts only on the frame it finishes. From
	 * PHASE_LOAD it starts the receiver thread and waits for the opponent; from PHASE_QUIT it
	 * closes the socket, switches to scene 11 and, when an interstitial is loaded, marks it
	 * showing and posts message 2 to the handler.
	 */
	private void handleConnection()
	{
		Tween screenTransition = sceneManager.getOverlay();
		screenTransition.advance();
		if ( screenTransition.isFinished() )
		{
			if ( phase == PHASE_LOAD )
			{
				this.startReceiver();
				phase = PHASE_WAIT;
			}
			else if ( phase == PHASE_QUIT )
			{
				game.getGameSocket().close();
				sceneManager.setScene( 11 );
				if ( sceneManager.isInterstitialLoaded() )
				{
					sceneManager.setAdShowing( true );
					AppGlobals.handler.sendEmptyMessage( 2 );
				}
			}
		}
	}
	
	/**
	 * Applies the opponent's potion, reported by a code 6 message, to the opponent model: values 0
	 * to 2 heal and 3 to 5 add block points. Values 6 and above change nothing here, unlike the
	 * local use in useSelectedPotion().
	 */
	private void applyPlayerBonus(int bonusType)
	{
		if ( bonusType == 0 )
			opponent.heal( 10 );
		else if ( bonusType == 1 )
			opponent.heal( 25 );
		else if ( bonusType == 2 )
			opponent.heal( 50 );
		else if ( bonusType == 3 )
			opponent.blockPoints += 10;
		else if ( bonusType == 4 )
			opponent.blockPoints += 25;
		else if ( bonusType == 5 )
			opponent.blockPoints += 50;
	}
	
	/**
	 * Opens the potion dialog for a slot by wrapping the shop description into a 440 by 191 box at
	 * size 30 and keeping only the first line. Any index other than 1 or 2 reads slot 3.
	 */
	private void selectPotion(int index)
	{
		String textLines;
		ShopCatalog shop = game.getShopCatalog();
		// textBounds is a shared field that draw() also rewrites, so it is set in full before each
		// use.
		textBounds.x = 20;
		textBounds.y = 129;
		textBounds.width = 440;
		textBounds.height = 191;
		if ( index == 1 )
		{
			textLines = textRenderer.wrapText(1, shop.describe(
					player.potion1), 30, textBounds)[0];
			potionText = textLines;
		}
		else if ( index == 2 )
		{
			textLines = textRenderer.wrapText(1, shop.describe(
					player.potion2), 30, textBounds)[0];
			potionText = textLines;
		}
		else
		{
			textLines = textRenderer.wrapText(1, shop.describe(
					player.potion3), 30, textBounds)[0];
			potionText = textLines;
		}
		selectedPotion = index;
	}
	
	/**
	 * Copies a 7 by 8 opponent grid from a code 19 message, row by row, starting after the code,
	 * damage and block fields. "19:12:5:" followed by 56 values has length 59 and passes; a
	 * shorter message leaves the grid as it was. A value outside 0 to 6 leaves that cell
	 * unchanged, and a field that is not a number throws from parseInt.
	 */
	private void loadGridRow(String[] msgParts)
	{
		int[][] grid = battleState.getGrid();
		int msgIndex = 3;
		if ( msgParts.length < msgIndex + 7 * 8 )
			return;
		for ( int i = 0; i < 7; i++ )
		{
			for ( int j = 0; j < 8; j++ )
			{
				int value = Integer.parseInt(msgParts[msgIndex++]);
				if ( value >= 0 && value < opponentTileImages.length )
					grid[i][j] = value;
			}
		}
	}
	
	/**
	 * One frame of logic. While the overlay is unfinished only handleConnection() runs. Otherwise
	 * the order is: handle at most one message, then the modal dialog if shown, then phase input,
	 * then the quit check, then board and battle updates, then the timer and name scroll.
	 */
	@Override
	public void update()
	{
		Settings settings = game.getSettings();
		TouchEvent event = settings.poll();
		Pointer pointer = new Pointer(event.x, event.y, event.pressed);
		String[] msgParts;
		Tween screenTransition;
		// The overlay covers both the opening and closing transitions, so nothing else is
		// processed during them.
		if ( !(screenTransition = sceneManager.getOverlay()).isFinished() )
		{
			handleConnection();
			return;
		}
		
		// check for input from opponent
		if ( board.getState() == 2 ||
				board.getState() == 3 ||
					board.getState() == 1 )
		{
			// messages are not processed in these states
		}
		else
		{
			synchronized ( pendingMessages )
			{
				if ( !pendingMessages.isEmpty() )
				{
					// Messages are colon-separated with a numeric code first, for example "13:90";
					// a message in board states 1, 2 or 3 stays queued for a later frame.
					msgParts = pendingMessages.remove(0).split(":");
					switch ( Integer.parseInt(msgParts[0]) )
					{
					case 12:
						opponentReady = true;
						this.phase = PHASE_OPPONENT;
						break;
					case 17:
						score = Integer.parseInt( msgParts[1] );
						break;
					case 13:
						phase = PHASE_COUNTDOWN;
						phaseTicks = 60;
						// The value is in seconds, so "13:90" ends the round 90000 ms from now;
						// timerText is blanked until updateTimer() formats a new second.
						endTime = System.currentTimeMillis() +
								(Long.parseLong(msgParts[1]) * 1000);
						timerText = "";
						break;
					case 6: // bonus
						applyPlayerBonus(Integer.parseInt(msgParts[1]));
						break;
					case 21:
						battleState.applyRemoteState(msgParts);
						break;
					case 18:
						opponentReady = true;
						battleState.switchTurn(Integer.parseInt(msgParts[1]));
						break;
					case 20:
						battleState.applyRemoteTurn(msgParts);
						break;
					case 19:
						// Damage and block need fields 1 and 2; loadGridRow() then checks the grid
						// fields on its own.
						if ( msgParts.length < 3 )
							break;
						this.opponent.damage = Integer.parseInt( msgParts[1] );
						this.opponent.blockPoints = Integer.parseInt( msgParts[2] );
						this.loadGridRow( msgParts );
						break;
					case 9:
						opponentReady = true;
						this.battleState.applyLeftRightTurn( msgParts );
						break;
					case 8:
						this.battleState.applyGridState( msgParts );
						break;
					}
				}
			}
		}
		
		// The dialog is modal: while shown it returns before phase input, board updates and the
		// timer. Confirming dialog id 1, which is the quit prompt opened below, starts leaving the
		// match.
		if ( this.tutorial.visible )
		{
			this.tutorial.update(pointer, sceneManager.consumeBackPressed());
			if ( !this.tutorial.visible && this.tutorial.result == 1 )
				if ( this.tutorial.id == 1 )
				{
					this.phase = PHASE_QUIT;
					sceneManager.hideOverlay();
				}
			return;
		}
		// handle input based on current phase
		if ( phase == PHASE_MAIN )
		{
			// Touches reach the potions or the board only in battle state 2 with the board in
			// state 0. Afterwards at most one board result goes out per frame: a pending target
			// first, then a move result, and in board state 4 a retry with a reset message.
			if ( battleState.getState() == 2 )
			{
				if ( board.getState() == 0 )
				{
					if ( selectedPotion != -1 ) // potion selected
					{
						if ( CollisionChecker.collides( useButton, pointer ) )
							useSelectedPotion();
						else if ( CollisionChecker.collides( cancelButton, pointer ) )
							selectedPotion = -1;
					}
					else
					{
						if ( player.potion1 != null &&
								CollisionChecker.collides( potionSlot1, pointer ) )
							selectPotion(1);
						else if ( player.potion2 != null &&
								CollisionChecker.collides( potionSlot2, pointer ) )
							selectPotion(2);
						else if ( player.potion3 != null &&
								CollisionChecker.collides( potionSlot3, pointer ) )
							selectPotion(3);
						else
							board.onTouch(event,
									settings.isDown());
					}
				}
				if ( board.hasPendingTarget() )
				{
					game.getGameSocket().sendOption( board.consumePendingTarget() );
				}
				else if ( board.hasMoveResult() )
				{
					game.getGameSocket().sendBounds( board.takeMoveResult() );
				}
				else if ( board.getState() == 4 )
				{
					phaseTicks = 30;
					board.retry();
					game.getGameSocket().sendReset();
				}
			}
			else if ( battleState.getState() == 12 )
			{	
				// After phaseTicks frames the round ends: the opponent's shown damage and block
				// are cleared, and code 11 is sent again, as the receiver does on start, before
				// waiting for the next round.
				if ( --phaseTicks <= 0 )
				{
					phase = PHASE_WAIT;
					opponent.damage = 0;
					opponent.blockPoints = 0;
					game.getGameSocket().sendCode( 11 );
				}
			}
			else if ( battleState.getState() == 8 ||
					battleState.getState() == 9 )
			{
				// State 8 draws the defeat banner and 9 the victory banner. A victory asks the
				// opponent for the score with code 17, whose reply fills score; a defeat sets
				// score to 1 at once so the result screen can be left.
				if ( --phaseTicks <= 0 )
				{
					phase = PHASE_RESULT;
					if ( battleState.getState() == 9 )
						game.getGameSocket().sendCode( 17 );
					else
						this.score = 1;
				}
			}
		}
		else if ( phase == PHASE_COUNTDOWN )
		{
			// Runs 60 frames after a code 13 message before the new round starts.
			if ( --phaseTicks <= 0 )
			{
				battleState.beginNewRound();
				this.phase = PHASE_MAIN;
			}
		}
		else if ( phase == PHASE_OPPONENT )
		{
			// OK or back sets PHASE_QUIT and hides the overlay; update() then routes frames to
			// handleConnection() while the overlay is unfinished, and its PHASE_QUIT branch closes
			// the socket.
			if ( sceneManager.consumeBackPressed() || CollisionChecker.collides( okButton, pointer ) )
			{
				phase = PHASE_QUIT;
				sceneManager.hideOverlay();
			}
		}
		else if ( phase == PHASE_LOST )
		{
			if ( sceneManager.consumeBackPressed() || CollisionChecker.collides( okButton, pointer ) )
			{
				phase = PHASE_QUIT;
				sceneManager.hideOverlay();
			}
		}
		else if ( phase == PHASE_RESULT )
		{
			// Leaving the result screen needs a score, or a dropped connection that can bring none,
			// and then either a touch at any position other than (-500,-500) or a back press.
			if ( ( score != 0 || !game.getGameSocket().isConnected() ) && ( event.x != -500 || event.y != -500 ||
					sceneManager.consumeBackPressed() ) )
			{
				this.phase = PHASE_QUIT;
				sceneManager.hideOverlay();
			}
		}
		// check for quit
		if ( battleState.getState() != 8 &&
				battleState.getState() != 9 &&
					battleState.getState() != 10 )
			if ( sceneManager.consumeBackPressed() )
				this.tutorial.show(this.audio.getString("QUIT?"), 1);
		// give time for the game logic to update
		board.update();
		battleState.updateBattleFrame();
		
		if ( !opponentReady )
			updateTimer();
		
		messageLabel.step();
	}
	
	/**
	 * Draws in the 480 by 800 space set by glScalef: tiled background, the dungeon strip clipped
	 * to boardRect, then the stats and banners, then the grid clipped to clipRect, then the small
	 * opponent grid, and last any dialog or full-screen overlay so it covers everything before it.
	 */
	@Override
	public void draw( GL10 gl )
	{
		gl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
		gl.glLoadIdentity();
		gl.glScalef( width, height, 0 );
		renderer.begin();
		renderer.setOffset(0, 0);
		for (int y = 0; y < 800; y += backgroundTexture.height)
			for (int x = 0; x < 480; x += backgroundTexture.width)
				renderer.draw(backgroundTexture, x, y);
		renderer.setClip(boardRect.x, boardRect.y, boardRect.width, boardRect.height);
		// The wall starts at the scroll value modulo its width, so bgX 130 with a 64-wide image
		// starts at 2, and copies repeat until x reaches 452, each shifted right by 20. A negative
		// scroll gives a negative start, which still covers the left edge.
		int startX = (int) battleState.getBgX() % dungeonWallImage.width;
		int x;
		for (x = startX; x < 20*22+12; x += dungeonWallImage.width)
			renderer.draw(dungeonWallImage, x+20, 129);
		startX = (int) battleState.getBgY() % dungeonFloorImage.width;
		for (x = startX; x < 20*22+12; x += dungeonFloorImage.width)
			renderer.draw(dungeonFloorImage, x+20, 269);
		ResourceIndex resources = game.getTextureRegistry();
		for (Entity e : battleState.getPillars())
		{
			// World x minus the battle scroll gives the screen x; the y is used as stored.
			int ex = (int) (e.posX - this.battleState.getScrollX());
			GlyphQuad frame = resources.getResource(e.getFrameDuration());
			renderer.draw(frame, ex, (int)e.posY);
		}
		for (Entity e2 : battleState.getBarrels())
		{
			int ex = (int) (e2.posX - this.battleState.getScrollX());
			GlyphQuad frame = resources.getResource(e2.getFrameDuration());
			renderer.draw(frame, ex, (int)e2.posY);
		}
		for (Entity e3 : battleState.getDoors())
		{
			int ex = (int) (e3.posX - this.battleState.getScrollX());
			GlyphQuad frame = resources.getResource(e3.getFrameDuration());
			renderer.draw(frame, ex, (int)e3.posY);
		}
		Player2 p = this.player;
		Entity shield = p.shield;
		Entity weapon = p.weapon;
		Entity ambush = this.battleState.getStars();
		x = (int) (p.posX - this.battleState.getScrollX());
		GlyphQuad frame = resources.getResource(p.getFrameDuration());
		// The shadow is drawn at half alpha, centred under the hero's frame with its middle on the
		// frame's bottom edge. Then come the weapon, body and shield in that order, so the weapon
		// lies behind the body and the shield in front.
		renderer.setColor( 255, 255, 255, 0.5f );
		renderer.draw(this.shadowImage, x +
				(frame.width / 2) - (shadowImage.width / 2), (int) this.player.posY +
						(frame.height) - (shadowImage.height / 2));
		GlyphQuad frame2 = resources.getResource(weapon.getFrameDuration());
		renderer.draw(frame2, weapon.frameOffsetX + x,
				(int) this.player.posY + weapon.frameOffsetY);
		GlyphQuad frame3 = resources.getResource(this.player.getFrameDuration());
		renderer.draw(frame3, x, (int) this.player.posY);
		GlyphQuad frame4 = resources.getResource(shield.getFrameDuration());
		renderer.draw(frame4, x + shield.frameOffsetX, (int) this.player.posY + shield.frameOffsetY);
		p = this.opponent;
		shield = p.shield;
		weapon = p.weapon;
		x = (int) (p.posX - this.battleState.getScrollX());
		frame3 = resources.getResource(p.getFrameDuration());
		renderer.setColor( 255, 255, 255, 0.5f );
		renderer.draw(this.shadowImage, x +
				(frame3.width / 2) - (shadowImage.width / 2), (int) this.opponent.posY +
						(frame3.height) - (shadowImage.height / 2));
		frame2 = resources.getResource(weapon.getFrameDuration());
		// The opponent faces the other way, so each attachment is mirrored inside the hero frame:
		// frameWidth 64, weapon width 32 and offset 10 put the weapon at x + 22.
		renderer.setFlipped( true );
		renderer.draw(frame2, (x + this.opponent.frameWidth - weapon.frameWidth) -
				weapon.frameOffsetX, (int) this.opponent.posY + weapon.frameOffsetY);
		frame3 = resources.getResource(this.opponent.getFrameDuration());
		renderer.setFlipped( true );
		renderer.draw(frame3, x, (int) this.opponent.posY);
		frame4 = resources.getResource(shield.getFrameDuration());
		renderer.setFlipped( true );
		renderer.draw(frame4, (x + this.opponent.frameWidth - shield.frameWidth) -
				shield.frameOffsetX, (int) this.opponent.posY + shield.frameOffsetY);
		// The stars are placed by their own posX, without the scroll subtraction used for the
		// heroes and scenery.
		if ( ambush.alive )
		{
			frame4 = resources.getResource(ambush.getFrameDuration());
			renderer.draw(frame4, (int) ambush.posX, (int) ambush.posY);
		}
		DamageText damageText = this.battleState.getDamageText();
		if ( damageText.alive )
		{
			textBounds.x = (int) damageText.posX;
			textBounds.y = (int) damageText.posY;
			textBounds.width = 50;
			textBounds.height = 50;
			// The damage number is drawn in a 50 by 50 box at its position and clipped to
			// boardRect.
			textRenderer.drawText( 1, damageText.kind, damageText.text, 30,
					textBounds, 1, 1, 0, boardRect );
		}
		for (DamageDecorationEntity e4 : battleState.getEffects())
		{
			if ( e4.hitFlash )
			{
				GlyphQuad frame5 = resources.getResource(e4.getFrameDuration());
				renderer.draw(frame5, (int) (e4.offsetX), (int) (e4.offsetY));
			}
		}
		// Queued text is flushed before reset() ends the clipped dungeon pass.
		textRenderer.flush();
		renderer.reset();
		
		renderer.draw(this.dungeonBorderImage, 14, 123);
		renderer.draw(potionSlot1.image, potionSlot1.x, potionSlot1.y );
		Entity potion = this.player.potion1;
		if ( potion != null )
		{
			GlyphQuad img = resources.getResource(potion.getFrameDuration());
			// Centres the potion icon in its holder: with a holder 80 wide at x 66 and an icon 40
			// wide, the icon goes at 66 + 40 - 20 = 86.
			renderer.draw(img, (potionSlot1.x + (potionSlot1.image.width / 2)) -
					(img.width / 2), (potionSlot1.y + (potionSlot1.image.height / 2)) -
							(img.height / 2));
		}
		renderer.draw(potionSlot2.image, potionSlot2.x, potionSlot2.y );
		potion = this.player.potion2;
		if ( potion != null )
		{
			GlyphQuad img = resources.getResource(potion.getFrameDuration());
			renderer.draw(img, (potionSlot2.x + (potionSlot2.image.width / 2)) -
					(img.width / 2), (potionSlot2.y + (potionSlot2.image.height / 2)) -
							(img.height / 2));
		}
		renderer.draw(potionSlot3.image, potionSlot3.x, potionSlot3.y );
		potion = this.player.potion3;
		if ( potion != null )
		{
			GlyphQuad img = resources.getResource(potion.getFrameDuration());
			renderer.draw(img, (potionSlot3.x + (potionSlot3.image.width / 2)) -
					(img.width / 2), (potionSlot3.y + (potionSlot3.image.height / 2)) -
							(img.height / 2));
		}
		renderer.draw(gridBackgroundImage, 39, 428);
		renderer.draw(this.heartImage, 23, 132);
		renderer.draw(this.shieldImage, 25, 158);
		renderer.draw(this.swordImage, 24, 184);
		renderer.draw(this.heartImage, 429, 132);
		renderer.draw(this.shieldImage, 429, 158);
		renderer.draw(this.swordImage, 428, 184);
		// Only one banner shows, picked in this order: defeat, victory with score, ready during
		// waiting or countdown, fight, wait, then match.
		if ( battleState.getState() == 8 )
			renderer.draw(this.defeatImage, 124, 149);
		else if ( battleState.getState() == 9 )
		{
			renderer.draw(this.victoryImage, 148, 149);
			if ( score != 0 )
			{
				textBounds.x = 20;
				textBounds.y = 200;
				textBounds.width = 440;
				textBounds.height = 50;
				textRenderer.drawText( 1, 1, this.audio.getString("SCORE:") + " " +
					score, 30, textBounds, 1, 1, 0, null);
			}
		}
		else if ( phase == PHASE_WAIT || phase == PHASE_COUNTDOWN )
			renderer.draw(this.readyImage, 163, 149);
		else if ( battleState.getFlashTimer() > 0 )
			renderer.draw(this.fightImage, 127, 149);
		else if ( board.getState() == 5 &&
					battleState.getState() != 11 &&
						battleState.getState() != 12 )
			renderer.draw(this.waitImage, 146, 149);
		else if ( battleState.getActionTimer() > 0 )
			renderer.draw(this.matchImage, 145, 149);
		textBounds.x = 55;
		textBounds.y = 130;
		textBounds.width = 50;
		textBounds.height = 25;
		textRenderer.drawText(1, 1, String.valueOf(this.player.hp), 20, textBounds,
				0, 1, 0, null);
		textBounds.y = 156;
		// The local armour and attack are computed from the board's blue and green scores, while
		// the opponent's columns show the raw block and damage received by message.
		textRenderer.drawText(1, 1, String.valueOf(this.player.computeArmor(
				this.board.getScoreBlue())), 20, textBounds, 0, 1, 0, null);
		textBounds.y = 182;
		textRenderer.drawText(1, 1, String.valueOf(this.player.computeAttack(
				this.board.getScoreGreen())), 20, textBounds, 0, 1, 0, null);
		textBounds.x = 374;
		textBounds.y = 130;
		textRenderer.drawText(1, 1, String.valueOf(this.opponent.hp), 20, textBounds,
				2, 1, 0, null);
		textBounds.x = 374;
		textBounds.y = 156;
		textRenderer.drawText(1, 1, String.valueOf(this.opponent.blockPoints), 20,
				textBounds, 2, 1, 0, null);
		textBounds.x = 374;
		textBounds.y = 182;
		textRenderer.drawText(1, 1, String.valueOf(this.opponent.damage), 20, textBounds,
				2, 1, 0, null);
		renderer.draw(this.turnsIconImage, 191, 10);
		textBounds.x = 193;
		textBounds.y = 12;
		textBounds.width = 93;
		textBounds.height = 40;
		textRenderer.drawText(1, 1, this.board.getMovesText(), 30, textBounds,
				2, 1, 0, null);
		renderer.draw(this.timeLimitIcon, 14, 10);
		textBounds.x = 16;
		textBounds.y = 12;
		textBounds.width = 93;
		textBounds.height = 40;
		textRenderer.drawText(1, 1, timerText, 30, textBounds, 1, 1, 0, null);
		renderer.draw(this.namePanelImage, 14, 72);
		// The name moves with messageLabel.position and is clipped by messageRect, so it scrolls
		// inside the name panel.
		textBounds.x = messageLabel.position;
		textBounds.y = 74;
		textBounds.width = 305;
		textBounds.height = 40;
		textRenderer.drawText(1, 1, messageLabel.name, 30, textBounds, 0, 1, 0, messageRect);
		int offset = 40;
		String text;
		if ( (text = this.battleState.getPlayerStatus()) != null )
		{
			textBounds.x = (int) player.posX;
			textBounds.y = (int) player.posY - offset;
			textBounds.width = player.frameWidth;
			textBounds.height = offset;
			textRenderer.drawText(1, 1, text, 20, textBounds, 1, 1, 0, null);
		}
		if ( (text = this.battleState.getEnemyStatus()) != null )
		{
			textBounds.x = (int) opponent.posX;
			textBounds.y = (int) opponent.posY - offset;
			textBounds.width = opponent.frameWidth;
			textBounds.height = offset;
			textRenderer.drawText(1, 1, text, 20, textBounds, 1, 1, 0, null);
		}
		// Cells are offset by 39, 428, the same place as the grid background; frameX picks the
		// tile image and a frameY above 0 adds the slime layer on top.
		renderer.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
		for ( FrameBounds cell : board.getCellPool() )
		{
			int tileX = (int) cell.posX + 39;
			int tileY = (int) cell.posY + 428;
			renderer.draw(tileImages[cell.frameX], tileX, tileY);
			if ( cell.frameY > 0 )
				renderer.draw(slimeTileImage, tileX, tileY);
		}
		for ( Popup p2 : board.getPopups() )
		{
			if ( p2.visible )
			{
				textBounds.x = p2.x;
				textBounds.y = p2.y;
				textBounds.width = p2.width;
				textBounds.height = p2.height;
				textRenderer.drawText(1, p2.color, p2.text, 30, textBounds, 1, 1,
						0, this.clipRect);
			}
		}
		for ( Particle particle : this.board.getParticles() )
		{
			if ( particle.alive )
			{
				renderer.setColor(particle.red, particle.green, particle.blue,
						particle.alpha);
				renderer.draw(particleImage,
						(int) particle.x, (int) particle.y);
			}
		}
		renderer.reset();
		int[][] grid = battleState.getGrid();
		// The opponent grid is drawn at 15 units per cell from 346, 11, so row 2, column 3 lands
		// at 391, 41.
		for ( int i = 0; i < 7; i++ )
		{
			int py = i * 15;
			for ( int j = 0; j < 8; j++ )
				renderer.draw(opponentTileImages[grid[i][j]], (j * 15) +  346,
						11 + py);
		}
		// Flushing first lets the dark fill cover the text queued so far; the bomb prompt uses the
		// same box only when no potion is selected.
		if ( this.selectedPotion != -1 )
		{
			this.textRenderer.flush();
			textBounds.x = 20;
			textBounds.y = 129;
			textBounds.width = 440;
			textBounds.height = 191;
			FillRect.fill(20, 129, 440, 191,
					0, 0, 0, 0.75f, this.renderer);
			textBounds.x = 30;
			textBounds.width = 420;
			textBounds.height = 85;
			this.textRenderer.drawText( 1, 1, this.potionText, 30, textBounds, 1, 1, 0, null );
			renderer.draw(this.useButton.image, this.useButton.x, this.useButton.y );
			renderer.draw(this.cancelButton.image, this.cancelButton.x, this.cancelButton.y );
		}
		else if ( this.board.isBombArmed() )
		{
			this.textRenderer.flush();
			textBounds.x = 20;
			textBounds.y = 129;
			textBounds.width = 440;
			textBounds.height = 191;
			FillRect.fill(20, 129, 440, 191,
					0, 0, 0, 0.75f, this.renderer);
			textBounds.x = 30;
			textBounds.width = 420;
			textBounds.height = 85;
			this.textRenderer.drawText( 1, 1, this.audio.getString("TAP A TILE"), 30, textBounds, 1, 1, 0, null );
		}
		// The grid border is drawn after the dialogs, so it stays on top of their dark fill.
		renderer.draw(this.gridBorderImage, 31, 420);
		// Disconnection overlays dim the whole 480 by 800 screen and come last; update() handles
		// their OK button.
		if ( phase == PHASE_LOST )
		{
			this.textRenderer.flush();
			FillRect.fill(0, 0, 480, 800,
					0, 0, 0, 0.75f, this.renderer);
			renderer.draw(this.connectionLostImage, 73, 275);
			drawBlueButton(okButton);
		}
		else if ( phase == PHASE_OPPONENT )
		{
			this.textRenderer.flush();
			FillRect.fill(0, 0, 480, 800,
					0, 0, 0, 0.75f, this.renderer);
			renderer.draw(this.opponentDisconnectedImage, 40, 275);
			drawBlueButton(okButton);
		}
	}
	
	/**
	 * Called to start a match: shows the overlay, sets PHASE_LOAD, resets the battle, and seeds
	 * the board's Random with the match seed, so the same seed gives board.start() the same random
	 * sequence.
	 */
	@Override
	public void reset()
	{
		Random rng = new Random();
		sceneManager.showOverlay();
		phase = PHASE_LOAD;
		battleState.resetBattle();
		rng.setSeed( sceneManager.getMatchSeed() );
		board.start( this.player.maxPotions,
				rng, 5 );
		// Fills the small grid from the new board, 50 units per cell: a cell at 150, 100 lands at
		// grid[2][3]. Until code 19 messages arrive, the opponent grid therefore shows this board.
		int[][] grid = battleState.getGrid();
		for ( FrameBounds cell : board.getCellPool() )
		{
			int x = (int) cell.posX / 50;
			int y = (int) cell.posY / 50;
			grid[y][x] = cell.frameX;
		}
		messageLabel.name = sceneManager.getOpponentName();
		// The name label scrolls across 300 units starting from x 16, using the measured width of
		// the name at size 30.
		messageLabel.start(16, this.textRenderer.measureWidth(1, messageLabel.name, 30), 300);
		messageLabel.origin = this.textRenderer.measureWidth(1, messageLabel.name, 30);
		phaseTicks = 120;
		selectedPotion = -1;
		score = 0;
		opponentReady = false;
		game.getSound().playMusicVariant( sceneManager.getMatchSeed() );
	}

}
