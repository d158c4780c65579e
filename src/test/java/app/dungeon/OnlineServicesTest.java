package app.dungeon;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

import com.lorlezo.match3warriors.GameHost;

import app.battle.Bouncer;
import app.battle.Profile;
import app.crash.CrashReporter;
import app.game.sprites.Player2;
import app.stats.GameApi;
import app.stats.GameException;
import app.stats.GameSocket;
import app.ui.MessageBox;
import app.util.Logger;
import app.util.XmlUtil;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class OnlineServicesTest {

	/** Starts the game and comes to the title, past the first launch's help screen. */
	private static GameHost title(final boolean online) {
		GameHost host = new GameHost(online);
		host.title();
		return host;
	}


	/** Signs in from the options screen (register, then c.php) and stays there; the player id. */
	private static String signIn(final GameHost host, final String name) throws InterruptedException {
		Profile profile = host.engine().getConfig();
		host.tap(240, 590);
		host.until(5, 100);
		host.frames(30);
		host.tap(240, 390);
		host.register(name);
		host.await(() -> profile.getCurrentLevel() != 0);
		return profile.getPlayerId();
	}

	/** Back to the title, then the lobby's custom button; waits until j.php and i.php have answered. */
	private static void onlineInventory(final GameHost host) throws InterruptedException {
		host.title();
		host.tap(240, 390);
		host.until(11, 100);
		host.frames(30);
		host.tap(240, 390);
		host.until(9, 100);
		host.frames(30);
		host.await(() -> !host.engine().getMessageBox().visible);
	}

	/** Closes the message box with OK once the worker has replaced its progress text with the answer. */
	private static void ok(final GameHost host) throws InterruptedException {
		MessageBox box = host.engine().getMessageBox();
		host.await(() -> {
			host.tap(240, 430);
			return !box.visible;
		});
	}

	/** A screen's state that nothing else shows; the scene on display is the renderer's. */
	@SuppressWarnings("unchecked")
	private static <T> T field(final Object owner, final String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static <T> T screen(final GameHost host) {
		return field(host.view.getRenderer(), "currentScene");
	}

	/** The loadout slot the server keeps for the player (i.php). */
	private static String saved(final String token, final String slot) {
		try {
			return XmlUtil.getString(slot, new GameApi().getProfile(token));
		} catch (GameException e) {
			throw new AssertionError(e);
		}
	}

	private static int rank(final Bouncer[] table, final String name) {
		for (int i = 0; i < table.length && table[i] != null; i++) {
			if (table[i].name.equals(name)) {
				return i + 1;
			}
		}
		return 0;
	}

	@Test
	public void signingInFromOptionsAndTheLobbyKeepsThePlayerAndSigningOutClearsIt() throws Exception {
		GameHost host = title(true);
		Profile profile = host.engine().getConfig();
		MessageBox box = host.engine().getMessageBox();
		String token = signIn(host, "Ann");
		assertEquals(1, profile.getCurrentLevel());
		assertNotNull(token);
		assertEquals("Ann", profile.getPlayerName());
		assertFalse(box.visible);

		host.tap(240, 390);
		assertTrue(box.visible);
		host.await(() -> profile.getCurrentLevel() == 0);
		assertNull(profile.getPlayerId());
		assertFalse(box.visible);

		host.title();
		host.tap(240, 390);
		host.until(11, 100);
		host.frames(30);
		host.tap(240, 390);
		host.register("Ann");
		host.await(() -> profile.getCurrentLevel() == 1);
		host.until(9, 100);
		assertEquals(token, profile.getPlayerId());
	}

	@Test
	public void aRefusedSignUpShowsTheFailureWithItsCode() throws Exception {
		GameHost host = title(false);
		Profile profile = host.engine().getConfig();
		MessageBox box = host.engine().getMessageBox();
		assertNull(signIn(host, "Ann"));
		assertEquals(2, profile.getCurrentLevel());
		assertEquals(2100, profile.getCurrentScore());
		assertTrue(box.visible);
		// The progress box ignores OK; the failure message closes with it.
		host.tap(240, 430);
		assertFalse(box.visible);
	}

	@Test
	public void aRegistrationCancelledWithoutAnAnswerLeavesThePlayerSignedOut() {
		GameHost host = title(false);
		host.tap(240, 590);
		host.until(5, 100);
		host.frames(30);
		host.tap(240, 390);
		Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
		shadowOf(host.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertEquals(2, host.engine().getConfig().getCurrentLevel());
		assertEquals(1100, host.engine().getConfig().getCurrentScore());
	}

	@Test
	public void theOnlineInventoryLoadsSavesTheChosenWeaponAndFightsWithIt() throws Exception {
		GameHost host = title(true);
		String token = signIn(host, "Bea");
		GameApi api = new GameApi();
		String sword = null;
		for (Element offer : XmlUtil.getChildElements(api.getInventory(token))) {
			sword = "long_sword_silver".equals(XmlUtil.getAttribute("name", offer)) ? XmlUtil.getAttribute("id", offer) : sword;
		}
		api.purchaseItem(token, sword);
		onlineInventory(host);
		Player2 hero = host.engine().getBattleState().getLeftHero();
		assertEquals(saved(token, "weapon"), hero.weapon.uuid);

		// The weapon slot, replace, the long sword (the weapons by value: short, then long), select.
		host.tap(77, 365);
		host.tap(80, 746);
		host.tap(187, 380);
		host.tap(120, 746);
		assertEquals(sword, hero.weapon.uuid);
		String chosen = sword;
		host.await(() -> chosen.equals(saved(token, "weapon")));

		GameSocket rival = new GameSocket(new Logger());
		rival.connect();
		assertEquals(0, rival.requestCount("Rik", "none"));
		// Fight: the custom search (2:name:id) meets the rival's, and the match opens the versus screen.
		host.tap(400, 746);
		host.await(() -> host.scene() == 8);
		String[] match = rival.readReply().split(":");
		rival.close();
		assertEquals("Bea", match[11]);
		assertEquals("long_sword_silver", match[13]);
	}

	@Test
	public void theOnlineShopBuysForBattlePointsAndSellsForHalf() throws Exception {
		GameHost host = title(true);
		String token = signIn(host, "Cid");
		onlineInventory(host);
		host.tap(395, 31);
		host.until(10, 100);
		host.frames(30);
		host.await(() -> !host.engine().getMessageBox().visible);
		ShopScreen shop = screen(host);
		assertEquals(500, (int) field(shop, "battlePoints"));

		// The weapons on offer by value: the long sword (160) first.
		host.tap(84, 329);
		host.tap(120, 746);
		ok(host);
		assertEquals(340, (int) field(shop, "battlePoints"));
		assertEquals(3, XmlUtil.getChildElements(new GameApi().getItems(token)).size());

		// Selling lists the player's weapons: the equipped short sword, then the long one.
		host.tap(319, 29);
		host.tap(187, 329);
		host.tap(120, 746);
		ok(host);
		assertEquals(420, (int) field(shop, "battlePoints"));
		assertEquals(420, new GameApi().getBattlePoints(token));
	}

	@Test
	public void highscoresShowTheTablesAndThePlayersPosition() throws Exception {
		GameHost host = title(true);
		String token = signIn(host, "Dee");
		new GameApi().saveBattle(token, 49, 777, 0, 1, 1, List.of());
		// A standard match won: the player's socket and a rival's, as the game's own client plays it.
		GameSocket dee = new GameSocket(new Logger());
		GameSocket rival = new GameSocket(new Logger());
		dee.connect();
		rival.connect();
		assertEquals(0, dee.requestStatus("Dee", token));
		assertEquals(0, rival.requestStatus("Rik", "none"));
		assertTrue(dee.readReply().startsWith("4:"));
		dee.sendCode(17);
		assertEquals("17:1", dee.readReply());
		dee.close();
		rival.close();

		host.title();
		host.tap(240, 490);
		host.until(12, 100);
		HighscoresScreen highscores = screen(host);
		host.await(() -> !(Boolean) field(highscores, "loading"));
		assertTrue(field(highscores, "loadSucceeded"));
		Bouncer[][] scores = field(highscores, "scores");
		assertEquals("777", scores[0][rank(scores[0], "Dee") - 1].caption);
		assertEquals("1", scores[1][rank(scores[1], "Dee") - 1].caption);
		assertEquals(rank(scores[1], "Dee"), (int) field(highscores, "playerRank"));
		assertEquals(0, rank(scores[2], "Dee"));
		// Once the screen has faded in, the arrows step through the three tables and stop at either end.
		host.frames(60);
		int[][] steps = {{80, 0}, {400, 1}, {400, 2}, {400, 2}, {80, 1}};
		for (int[] step : steps) {
			host.tap(step[0], 740);
			assertEquals(step[1], (int) field(highscores, "boardIndex"));
		}
	}

	/** A floor's score as the server holds it. */
	private static int levelScore(final int floor) {
		try {
			return new GameApi().getLevelScores()[floor];
		} catch (GameException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aWonFloorPostsItsScoreAndTheMapShowsIt() throws Exception {
		GameHost host = title(true);
		Profile profile = host.engine().getConfig();
		signIn(host, "Eve");
		// The run is seeded from the clock, which the sign-in's waits move on by a varying amount: a run can be
		// lost, or won with all its gold spent on extra rounds. The floor is played again until it scores.
		do {
			DungeonRunTest.enterFirstFloor(host);
			DungeonRunTest.play(host, 30000);
			if (host.engine().getMessageBox().visible) {
				host.tap(360, 430);
			}
			host.until(2, 200);
		} while (profile.getLevelScore(0) == 0);
		// q.php and the map's r.php go out on threads of their own: the map shown again after the post has landed.
		host.await(() -> profile.getLevelScore(0) == levelScore(0));
		host.title();
		host.tap(240, 290);
		host.until(2, 200);
		MapScreen map = screen(host);
		host.await(() -> map.highScores[0] > 0);
		assertTrue(profile.getLevelScore(0) > 0);
		assertEquals(profile.getLevelScore(0), map.highScores[0]);
	}

	@Test
	public void aCrashOnAThreadPostsItsReport() throws Exception {
		new GameHost();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			System.setProperty("match3warriors.crash", "http://127.0.0.1:" + server.getLocalPort() + "/crash.php");
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("the board broke");
			});
			thread.start();
			String report;
			try (Socket peer = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), ISO_8859_1));
				int length = 0;
				for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
					length = line.toLowerCase().startsWith("content-length:") ? Integer.parseInt(line.substring(15).trim()) : length;
				}
				char[] body = new char[length];
				for (int read = 0; read < length; read += in.read(body, read, length - read)) {
				}
				peer.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(ISO_8859_1));
				report = new String(body);
			}
			thread.join(10000);
			assertTrue(report.startsWith("stacktrace="));
			assertTrue(URLDecoder.decode(report.substring(11), UTF_8).contains("IllegalStateException: the board broke"));
		}
	}

	@Test
	public void aReportThatCannotBeSentStillHandsTheCrashOn() {
		Throwable[] handed = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed[0] = e);
		// Opening a file address throws a ClassCastException, not an IOException.
		System.setProperty("match3warriors.crash", "file:///dev/null");
		IllegalStateException crash = new IllegalStateException();
		new CrashReporter().uncaughtException(Thread.currentThread(), crash);
		assertSame(crash, handed[0]);
	}
}
