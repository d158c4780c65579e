/*
 * Plays the first dungeon floor end to end through screen taps on GameHost, with a simple bot that
 * reads the board dump and picks a swap. enterFirstFloor, move and play are also called from the
 * online tests. move and runColour turn the board text into a grid, try every neighbouring swap
 * and drag the best one. The tests check that a win keeps loot and records a score, a defeat wipes
 * loot and money, back asks before quitting, and a potion heals in battle.
 */
package app.dungeon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.lorlezo.match3warriors.GameHost;

import app.battle.BattleState;
import app.battle.Board;
import app.battle.Profile;
import app.game.sprites.HealthPotion;
import app.game.sprites.HealthRing;
import app.game.sprites.Player2;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class DungeonRunTest {

	/** Enters floor 1 by way of the title: play, the floor's ENTER button, yes. */
	public static GameHost enterFirstFloor(GameHost host) {
		host.title();
		host.tap(240, 290);
		host.until(2, 100);
		host.frames(30);
		// ENTER is at 240,740 and the yes button at 120,430. Scene 3 is the floor itself.
		host.tap(240, 740);
		host.tap(120, 430);
		host.until(3, 100);
		return host;
	}

	/** Swaps the pair of tiles whose run scores best: attack, then block, then any other. */
	static void move(GameHost host, Board board) {
		// A frame with the finger up first, so the board lets go of the last tile it held.
		host.frames(1);
		String[] cells = board.toString().trim().split("\\s+");
		int[][] grid = new int[7][8];
		// The dump lists 56 cells row by row, so index i goes to row i/8 and column i%8; for
		// example, 13 is row 1, column 5.
		for (int i = 0; i < 56; i++) {
			grid[i / 8][i % 8] = Integer.parseInt(cells[i]);
		}
		int best = 99;
		int[] swap = null;
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 8; x++) {
				// Only the right and lower neighbours are tried, which still covers every adjacent
				// pair once.
				for (int[] step : new int[][] {{1, 0}, {0, 1}}) {
					if (x + step[0] < 8 && y + step[1] < 7) {
						int colour = runColour(grid, x, y, x + step[0], y + step[1]);
						// Colour 0 ranks first, then 1, then any other colour. Colour 4 ranks 98,
						// a last resort, and no run (99) is never chosen because best starts at
						// 99. Ties keep the pair scanned first.
						int rank = colour == 0 ? 0 : colour == 1 ? 1 : colour == 4 ? 98 : colour < 0 ? 99 : 2;
						if (rank < best) {
							best = rank;
							swap = new int[] {x, y, step[0], step[1]};
						}
					}
				}
			}
		}
		if (swap != null) {
			// The cell centre in screen pixels uses origin 64,453 and 50 px cells, then drags 30
			// px toward the neighbour. For example, (2,6) to the right drags from 164,753 to
			// 194,753.
			int x = 64 + swap[0] * 50;
			int y = 453 + swap[1] * 50;
			host.drag(x, y, x + swap[2] * 30, y + swap[3] * 30);
		}
	}

	/** The colour of a run of three the swap makes, or -1. */
	private static int runColour(int[][] grid, int x, int y, int x2, int y2) {
		// Swaps in place, scans the whole grid, then swaps back at the end, so the shared grid is
		// unchanged for the next candidate.
		int swap = grid[y][x];
		grid[y][x] = grid[y2][x2];
		grid[y2][x2] = swap;
		int colour = -1;
		for (int r = 0; r < 7; r++) {
			for (int c = 0; c < 8; c++) {
				if (c < 6 && grid[r][c] == grid[r][c + 1] && grid[r][c] == grid[r][c + 2]
						|| r < 5 && grid[r][c] == grid[r + 1][c] && grid[r][c] == grid[r + 2][c]) {
					// The first run found sets the colour, but any later run of colour 0 overrides
					// it, so a swap that forms a 0 run always reports 0.
					colour = colour == -1 || grid[r][c] == 0 ? grid[r][c] : colour;
				}
			}
		}
		grid[y2][x2] = grid[y][x];
		grid[y][x] = swap;
		return colour;
	}

	/** Plays the run: swaps on the board, taps the dungeon view for loot and chests. */
	static void play(GameHost host, int limit) {
		// Stops at the limit, when the scene leaves 3, or as soon as a message box opens, such as
		// the defeat notice.
		for (int i = 0; i < limit && host.scene() == 3 && !host.engine().getMessageBox().visible; i++) {
			BattleState dungeon = host.engine().getBattleState();
			Board board = dungeon.getBoard();
			// States 4 and 6 wait for a tap on the dungeon view. A move is made only in state 2,
			// with the board idle and the overlay finished; anything else just advances one frame.
			if (dungeon.getState() == 4 || dungeon.getState() == 6) {
				host.tap(240, 220);
			} else if (dungeon.getState() == 2 && board.getState() == 0 && host.engine().getPlatform().getOverlay().isFinished()) {
				move(host, board);
			} else {
				host.frames(1);
			}
		}
	}

	@Test
	public void winningTheFirstFloorKeepsItsLootRecordsItsScoreAndUnlocksTheNext() {
		GameHost host = enterFirstFloor(new GameHost());
		Profile profile = host.engine().getConfig();
		HealthRing ring = new HealthRing("health_5_ring", host.engine());
		host.engine().getInventory().collect(ring);
		play(host, 30000);
		host.until(2, 200);
		// 0 levels completed means the floor at index 0 is done; the tests that lose or quit
		// expect -1.
		assertEquals(0, profile.getLevelsCompleted());
		assertTrue(profile.getLevelScore(0) > 0);
		assertTrue(host.engine().getInventory().findItem(ring.uuid) == ring);
	}

	@Test
	public void defeatLosesTheRunsLootAndScoresNothing() {
		GameHost host = enterFirstFloor(new GameHost());
		Profile profile = host.engine().getConfig();
		Player2 hero = host.engine().getPlayer();
		hero.hp = 1;
		HealthRing ring = new HealthRing("health_5_ring", host.engine());
		host.engine().getInventory().collect(ring);
		play(host, 30000);
		assertEquals(0, hero.hp);
		assertTrue(host.engine().getMessageBox().visible);
		// 360,430 is the box's right button. In the back test it declines and play goes on, while
		// 120,430 accepts.
		host.tap(360, 430);
		host.until(2, 200);
		assertEquals(-1, profile.getLevelsCompleted());
		assertEquals(0, profile.getMoney());
		assertNull(host.engine().getInventory().findItem(ring.uuid));
	}

	@Test
	public void backAsksBeforeQuittingToTheMap() {
		GameHost host = enterFirstFloor(new GameHost());
		host.frames(30);
		host.back();
		assertTrue(host.engine().getMessageBox().visible);
		host.tap(360, 430);
		assertEquals(3, host.scene());
		host.back();
		host.tap(120, 430);
		host.until(2, 200);
		assertEquals(-1, host.engine().getConfig().getLevelsCompleted());
	}

	@Test
	public void aPotionUsedInBattleHealsAndIsUsedUp() {
		GameHost host = enterFirstFloor(new GameHost());
		Player2 hero = host.engine().getPlayer();
		hero.potion1 = new HealthPotion("health_10", host.engine());
		host.engine().getInventory().addItem(hero.potion1);
		String uuid = hero.potion1.uuid;
		BattleState dungeon = host.engine().getBattleState();
		// Taps the dungeon view until the battle reaches state 2, at most 2000 taps.
		for (int i = 0; i < 2000 && dungeon.getState() != 2; i++) {
			host.tap(240, 220);
		}
		host.frames(30);
		hero.hp = 5;
		// Opens the potion slot and then uses it, so 5 hp plus the potion's 10 gives 15.
		host.tap(98, 372);
		host.tap(130, 272);
		assertEquals(15, hero.hp);
		assertNull(hero.potion1);
		assertNull(host.engine().getInventory().findItem(uuid));
	}
}
