/*
 * Exercises online play from the title: the lobby help and back, a standard search paired with a
 * second searcher created as a Rival, a three-round battle, and the notice shown when the opponent
 * leaves. Fields that GameScreen keeps private are read by reflection from the renderer's current
 * scene. Each battle test calls leave on its Rival at the end.
 */
package app.dungeon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.lorlezo.match3warriors.GameHost;

import app.battle.BattleState;
import rival.Rival;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class OnlineMatchTest {

	/** From the title to the online lobby. */
	private static GameHost lobby() {
		GameHost host = new GameHost(true);
		host.title();
		// 240,390 on the title opens the online lobby, scene 11.
		host.tap(240, 390);
		host.until(11, 100);
		host.frames(30);
		return host;
	}


	/** Signs in as Ann from the lobby's standard button; the game then starts its search by itself. */
	private static GameHost searchAsAnn() throws InterruptedException {
		GameHost host = lobby();
		host.tap(240, 290);
		host.register("Ann");
		// Level 1 is the value the profile reaches once sign-in completes, and the extra frames
		// let the screen settle.
		host.await(() -> host.engine().getConfig().getCurrentLevel() == 1);
		host.frames(30);
		return host;
	}

	/** A field of the online battle screen: GameScreen keeps its phase and score private. */
	private static int field(final GameHost host, final String name) {
		try {
			// Reads the renderer's private currentScene first, then the named int field of that
			// scene. A wrong name or a scene that is not a GameScreen fails the test with an
			// exception.
			Field scene = SceneRenderer.class.getDeclaredField("currentScene");
			Field field = GameScreen.class.getDeclaredField(name);
			scene.setAccessible(true);
			field.setAccessible(true);
			return field.getInt(scene.get(host.view.getRenderer()));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static int phase(final GameHost host) {
		return field(host, "phase");
	}

	private static int score(final GameHost host) {
		return field(host, "score");
	}

	@Test
	public void theLobbyShowsTheOnlineHelpAndGoesBackToTheTitle() {
		GameHost host = lobby();
		// Help is scene 13; back returns to the lobby, scene 11, and 240,690 leads to the title,
		// scene 1.
		host.tap(240, 490);
		host.until(13, 100);
		host.frames(30);
		host.back();
		host.until(11, 100);
		host.frames(30);
		host.tap(240, 690);
		host.until(1, 100);
	}

	@Test
	public void aStandardSearchIsPairedWithTheNextSearcherAndOpensTheBattle() throws InterruptedException {
		GameHost host = searchAsAnn();
		assertEquals(11, host.scene());
		Rival bob = new Rival("Bob", false);
		// The second searcher is created after sign-in, and pairing with it opens scene 8.
		host.await(() -> host.scene() == 8);
		assertEquals("Bob", host.engine().getPlatform().getOpponentName());
		assertEquals(20, host.engine().getBattleState().getLeftHero().maxHp);
		bob.leave();
	}

	@Test
	public void theBattlePlaysThreeRoundsWithAPotionAndTheSideThatMovedMoreWins() throws InterruptedException {
		GameHost host = searchAsAnn();
		Rival bob = new Rival("Bob", false);
		host.await(() -> host.scene() == 8);
		BattleState battle = host.engine().getBattleState();
		for (int round = 1; round <= 3; round++) {
			// Each round starts with the board idle and 1 of 3 moves shown.
			host.await(() -> battle.getState() == 2 && battle.getBoard().getState() == 0);
			assertEquals("1/3", battle.getBoard().getMovesText());
			if (round == 1) {
				// In round 1 only, opens the potion slot and drinks, so the slot must be empty
				// afterwards.
				host.tap(98, 372);
				host.tap(130, 272);
				assertNull(battle.getLeftHero().potion1);
			}
			// Moves with the bot whenever the board is idle until it reaches state 5, capped at
			// 3000 frames.
			for (int i = 0; i < 3000 && battle.getBoard().getState() != 5; i++) {
				if (battle.getBoard().getState() == 0) {
					DungeonRunTest.move(host, battle.getBoard());
				}
				host.frames(1);
			}
			assertEquals(5, battle.getBoard().getState());
		}
		// The side that moved more wins: the game's hero (9, victory), whose result (7, PHASE_RESULT) asks for the score.
		host.await(() -> phase(host) == 7 && score(host) > 0);
		assertEquals(9, battle.getState());
		bob.leave();
	}

	@Test
	public void anOpponentWhoLeavesIsShownAndTheGameGoesBackToTheLobby() throws InterruptedException {
		GameHost host = searchAsAnn();
		Rival bob = new Rival("Bob", false);
		host.await(() -> host.scene() == 8);
		host.frames(30);
		bob.leave();
		// 5: GameScreen.PHASE_OPPONENT, the opponent-left notice with its OK button.
		host.await(() -> phase(host) == 5);
		host.tap(240, 540);
		host.until(11, 100);
	}
}
