/*
 * Drives a Board through scripted touches on a known 8 by 7 grid loaded from a save array. It then
 * checks swaps, scoring, move counting and special tiles through the board's whitespace-separated
 * text dump.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.engine.SoundManager;
import app.input.TouchEvent;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {

	private Board board;

	@Before
	public void setUp() {
		board = new Board(new SoundManager(RuntimeEnvironment.getApplication(), new Profile(), new String[0]));
		board.start(10, new Random(7), 0);
		// Colours (x + 2y) % 4 hold no run of three; (1,6) turns green so that moving the green
		// (2,5) down completes 0,0,0 on the bottom row.
		String[] save = new String[6 + 112];
		save[1] = "7";
		save[5] = "0";
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 8; x++) {
				// The colour of cell (x,y) goes at 6 + (y*8+x)*2 and its second value at the next
				// index. For example, (2,5) gets (2+10)%4 = 0 and (2,6) gets 14%4 = 2, so swapping
				// them puts 0,0,0 across (0,6),(1,6),(2,6).
				save[6 + (y * 8 + x) * 2] = String.valueOf(x == 1 && y == 6 ? 0 : (x + 2 * y) % 4);
				save[7 + (y * 8 + x) * 2] = "0";
			}
		}
		board.loadSave(save);
	}

	private void drag(int cellX, int cellY, int dx, int dy) {
		// The screen point of a cell uses board origin 39,428, cells of 50 px and 10 px inside the
		// cell; for example, cell (2,6) is at 149,738.
		int x = 39 + cellX * 50 + 10;
		int y = 428 + cellY * 50 + 10;
		board.onTouch(new TouchEvent(x, y, true, x, y), true);
		board.onTouch(new TouchEvent(x, y, true, x + dx, y + dy), true);
		// Runs frames while the state is 1, 2 or 3, for at most 2000, so an animation that never
		// settles ends the loop instead of hanging the test.
		for (int i = 0; i < 2000 && (board.getState() == 1 || board.getState() == 2 || board.getState() == 3); i++) {
			board.update();
		}
	}

	private int count(int colour) {
		int n = 0;
		for (String cell : board.toString().trim().split("\\s+")) {
			n += Integer.parseInt(cell) == colour ? 1 : 0;
		}
		return n;
	}

	@Test
	public void swapThatMakesARunClearsItScoresAndCountsTheMove() {
		drag(2, 6, 0, -40);
		assertTrue(board.getScoreGreen() >= 1);
		assertEquals("2/10", board.getMovesText());
		assertTrue(board.hasMoveResult());
		assertEquals(5, board.getEvents().size());
		assertTrue(board.getClearedCount() >= 3);
		for (String cell : board.toString().trim().split("\\s+")) {
			assertTrue(Integer.parseInt(cell) >= 0 && Integer.parseInt(cell) <= 3);
		}
	}

	@Test
	public void swapWithoutARunSwapsBackAndCountsNothing() {
		String before = board.toString();
		drag(4, 0, 40, 0);
		assertEquals(before, board.toString());
		assertEquals("1/10", board.getMovesText());
		assertFalse(board.hasMoveResult());
		assertEquals(0, board.getScoreGreen() + board.getScoreBlue() + board.getScorePurple());
	}

	@Test
	public void aFingerStillHeldAfterASwapStartsNoOtherSwap() {
		drag(2, 6, 0, -40);
		// 149,708 falls inside cell (2,5), so this is a fresh press on a neighbouring tile while
		// the finger is down.
		board.onTouch(new TouchEvent(149, 708, true, 149, 708), true);
		assertEquals(0, board.getState());
		assertEquals("2/10", board.getMovesText());
	}

	@Test
	public void extraMoveKeepsTheMovesAlreadyMade() {
		drag(2, 6, 0, -40);
		board.addMove();
		assertEquals("2/11", board.getMovesText());
	}

	@Test
	public void poisonAndNullifyEachMarkSixDifferentTiles() {
		board.activateSpecial(1);
		// Values 4 and 5 are counted as the marks left by specials 1 and 4, and exactly six cells
		// must carry each.
		assertEquals(6, count(4));
		board.activateSpecial(4);
		assertEquals(6, count(5));
	}
}
