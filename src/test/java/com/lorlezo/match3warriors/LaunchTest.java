package com.lorlezo.match3warriors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.battle.Profile;
import app.engine.MusicPlayer;
import app.engine.ServiceLocator;
import app.engine.SoundManager;
import app.game.sprites.HealthPotion;

/**
 * Launching the game, saving it when the activity pauses, and the title and options menus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class LaunchTest {

	/** Taps at x, y and waits for the scene to arrive and fade in. */
	private static void go(final GameHost host, final int x, final int y, final int scene) {
		host.tap(x, y);
		host.until(scene, 100);
		host.frames(30);
	}

	/**
	 * Presses Back and waits for the scene to arrive and fade in. The highscores screen takes Back
	 * only once its score load has given up, on a thread of its own, hence the longer wait.
	 */
	private static void back(final GameHost host, final int scene) {
		host.back();
		host.until(scene, 300);
		host.frames(30);
	}

	/** Whether the heroes theme is the sound manager's current track and plays. */
	private static boolean heroesThemePlays(final GameHost host) {
		try {
			Field current = SoundManager.class.getDeclaredField("currentMusic");
			Field tracks = SoundManager.class.getDeclaredField("musicTracks");
			current.setAccessible(true);
			tracks.setAccessible(true);
			MusicPlayer music = (MusicPlayer) current.get(host.engine().getSound());
			return music == ((Map<?, ?>) tracks.get(host.engine().getSound())).get("music/Heroes Theme.mp3") && music.isPlaying();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static GameHost title() {
		GameHost host = new GameHost();
		host.frames(30);
		back(host, 1);
		return host;
	}

	@Test
	public void firstLaunchShowsTheHelpPagesAndLaterLaunchesTheTitle() {
		GameHost host = new GameHost();
		assertEquals(6, host.scene());
		host.frames(30);
		for (int page = 0; page < 14; page++) {
			host.tap(240, 400);
		}
		host.frames(30);
		assertEquals(6, host.scene());
		go(host, 240, 400, 1);
		assertEquals(1, host.relaunch().scene());
	}

	@Test
	public void pausingSavesProfileInventoryAndEquipmentForTheNextLaunch() {
		GameHost host = title();
		ServiceLocator engine = host.engine();
		engine.getConfig().addMoney(1234);
		HealthPotion potion = new HealthPotion("health_25", engine);
		engine.getInventory().addItem(potion);
		engine.getPlayer().potion1 = potion;
		ServiceLocator next = host.relaunch().engine();
		assertEquals(1234, next.getConfig().getMoney());
		assertNotNull(next.getInventory().findItem(potion.uuid));
		assertEquals(potion.uuid, next.getPlayer().potion1.uuid);
		assertEquals(potion.value, next.getPlayer().potion1.value);
	}

	@Test
	public void optionsToggleSoundAndLeadToCreditsAndHelp() {
		GameHost host = title();
		Profile profile = host.engine().getConfig();
		go(host, 240, 590, 5);
		host.tap(240, 290);
		assertFalse(profile.isSoundEnabled());
		host.tap(240, 290);
		assertTrue(profile.isSoundEnabled());
		go(host, 437, 757, 14);
		go(host, 240, 400, 5);
		go(host, 437, 757, 14);
		back(host, 5);
		go(host, 240, 490, 6);
		back(host, 1);
		go(host, 240, 590, 5);
		back(host, 1);
	}

	@Test
	public void titleButtonsOpenTheirScreensTheTitlePlaysItsThemeAgainAndBackClosesTheGame() {
		GameHost host = title();
		int[][] buttons = {{290, 2}, {390, 11}, {490, 12}, {590, 5}};
		for (int[] button : buttons) {
			go(host, 240, button[0], button[1]);
			back(host, 1);
			assertTrue(heroesThemePlays(host));
		}
		assertFalse(host.activity.isFinishing());
		host.back();
		assertTrue(host.activity.isFinishing());
	}
}
