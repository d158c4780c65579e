package app.dungeon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.lorlezo.match3warriors.GameHost;

import app.battle.BattleState;
import app.stats.GameSocket;
import app.util.Logger;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class OnlineMatchTest {

	/** The other player of a match: the program's own client, its replies queued by a thread of its own. */
	private static final class Rival {
		final GameSocket socket = new GameSocket(new Logger());
		final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

		/** Connects and searches a standard match under the name given. */
		Rival(final String name) {
			socket.connect();
			assertEquals(0, socket.requestStatus(name, "rival"));
			new Thread(() -> {
				for (String reply; (reply = socket.readReply()) != null;) {
					replies.add(reply);
				}
			}).start();
		}

		String next() throws InterruptedException {
			return replies.poll(10, TimeUnit.SECONDS);
		}

		/** The next reply, the game running its frames meanwhile. */
		String next(final GameHost host) throws InterruptedException {
			for (int i = 0; i < 2000 && replies.isEmpty(); i++) {
				host.frames(1);
				Thread.sleep(2);
			}
			return replies.poll();
		}
	}

	/** From the title to the online lobby. */
	private static GameHost lobby() {
		GameHost host = new GameHost(true);
		host.title();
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
		host.await(() -> host.engine().getConfig().getCurrentLevel() == 1);
		host.frames(30);
		return host;
	}

	/** A field of the online battle screen: GameScreen keeps its phase and score private. */
	private static int field(final GameHost host, final String name) {
		try {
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
		Rival bob = new Rival("Bob");
		String[] match = bob.next().split(":");
		assertEquals("4", match[0]);
		assertEquals("Ann", match[11]);
		host.await(() -> host.scene() == 8);
		assertEquals("Bob", host.engine().getPlatform().getToken());
		assertEquals(20, host.engine().getInputHandler().getLeftHero().maxHp);
		bob.socket.close();
	}

	/** Reads the other player's replies until one starts with the prefix. */
	private static String skipTo(final GameHost host, final Rival rival, final String prefix) throws InterruptedException {
		for (String reply = rival.next(host); reply != null; reply = rival.next(host)) {
			if (reply.startsWith(prefix)) {
				return reply;
			}
		}
		throw new AssertionError("no " + prefix);
	}

	@Test
	public void theBattlePassesMovesAndPotionsOnAndEndsWithTheResult() throws InterruptedException {
		GameHost host = searchAsAnn();
		Rival bob = new Rival("Bob");
		assertTrue(bob.next().startsWith("4:"));
		host.await(() -> host.scene() == 8);
		BattleState battle = host.engine().getInputHandler();
		host.frames(30);
		for (int round = 1; round <= 3; round++) {
			bob.socket.sendCode(11);
			assertEquals("13:30", skipTo(host, bob, "13:"));
			host.await(() -> battle.getState() == 2 && battle.getView().getState() == 0);
			assertEquals("1/3", battle.getView().getMovesText());
			if (round == 1) {
				int potion = battle.getLeftHero().potion1.value;
				host.tap(98, 372);
				host.tap(130, 272);
				assertEquals("6:" + potion, bob.next());
			}
			for (int i = 0; i < 3000 && battle.getView().getState() != 5; i++) {
				if (battle.getView().getState() == 0) {
					DungeonRunTest.move(host, battle.getView());
				}
				host.frames(1);
			}
			assertEquals(5, battle.getView().getState());
			assertEquals("19:0:0", bob.next());
			bob.socket.sendCode(14);
			skipTo(host, bob, "8:");
		}
		// The side that moved more wins: the game's hero, whose victory (7, PHASE_RESULT) asks for the score.
		host.await(() -> phase(host) == 7 && score(host) > 0);
		bob.socket.close();
	}

	@Test
	public void anOpponentWhoLeavesIsShownAndTheGameGoesBackToTheLobby() throws InterruptedException {
		GameHost host = searchAsAnn();
		Rival bob = new Rival("Bob");
		assertTrue(bob.next().startsWith("4:"));
		host.await(() -> host.scene() == 8);
		host.frames(30);
		bob.socket.close();
		// 5: GameScreen.PHASE_OPPONENT, the opponent-left notice with its OK button.
		host.await(() -> phase(host) == 5);
		host.tap(240, 540);
		host.until(11, 100);
	}
}
