package com.lorlezo.match3warriors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import com.android.billingclient.api.a_2;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import app.battle.BillingState;
import app.battle.CatalogItem;
import app.battle.Profile;
import app.context.AppGlobals;
import app.dungeon.DungeonRunTest;
import app.stats.GameApi;
import app.stats.GameSocket;
import app.ui.MessageBox;
import app.util.Logger;
import gpu.GpuStandIn;

/**
 * The platform services through the activity's message codes: adverts, purchases, sharing, rating,
 * the review and consent, with the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PlatformTest {

	private static final GL11 GL = GpuStandIn.create();

	/** Taps at x, y and waits until the scene it leads to has faded in. */
	private static void go(final GameHost host, final int x, final int y, final int scene) {
		host.tap(x, y);
		host.until(scene, 100);
		host.frames(30);
	}

	/** Leaves the first launch's help screen for the title. */
	private static GameHost title(final GameHost host) {
		host.title();
		return host;
	}


	/** Signs in as Ann from the title's options (the registration screen) and returns to the title. */
	private static GameHost signedIn(final GameHost host) throws InterruptedException {
		go(host, 240, 590, 5);
		host.tap(240, 390);
		host.register("Ann");
		host.await(() -> host.engine().getConfig().getCurrentLevel() == 1);
		// A frame for the options screen to close its LOGGING IN box.
		host.frames(2);
		host.title();
		return host;
	}

	/**
	 * Plays the GL thread alone, as while an advert or the review is up on the main thread, until
	 * the scene given and 30 frames more: it must wait on the flag without even fading in. Then the
	 * main thread runs (the stand-ins finish at once) and the scene fades in.
	 */
	private static void heldByMainThread(final GameHost host, final int scene, final BooleanSupplier waiting) {
		for (int i = 0; i < 100 && host.scene() != scene; i++) {
			host.view.getRenderer().onDrawFrame(GL);
		}
		for (int i = 0; i < 30; i++) {
			host.view.getRenderer().onDrawFrame(GL);
		}
		assertEquals(scene, host.scene());
		assertTrue(waiting.getAsBoolean());
		assertFalse(host.engine().getPlatform().getOverlay().isFinished());
		host.frames(30);
		assertFalse(waiting.getAsBoolean());
	}

	/** The text of the open message box on one line, or null when none is open. */
	private static String shown(final GameHost host) throws ReflectiveOperationException {
		MessageBox box = host.engine().getMessageBox();
		Field text = MessageBox.class.getDeclaredField("text");
		text.setAccessible(true);
		return box.visible ? ((String) text.get(box)).replaceAll("\\s+", " ").trim() : null;
	}

	/** Asks the activity to buy a SKU, as the shops do. */
	private static void purchase(final GameHost host, final String sku) {
		Message msg = Message.obtain();
		msg.what = 12;
		msg.obj = sku;
		AppGlobals.handler.sendMessage(msg);
		host.frames(1);
	}

	private static CatalogItem named(final List<CatalogItem> items, final String name) {
		for (CatalogItem item : items) {
			if (name.equals(item.product.name)) {
				return item;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Picks the item in its box, taps buy and returns what the shop says once the purchase has an answer. */
	private static String buy(final GameHost host, final CatalogItem item) throws Exception {
		return buy(host, item.gridX + 50, item.gridY + 50);
	}

	private static String buy(final GameHost host, final int x, final int y) throws Exception {
		host.tap(x, y);
		host.tap(120, 746);
		host.await(() -> {
			try {
				return !"PURCHASING...".equals(shown(host));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		String answer = shown(host);
		host.tap(240, 430);
		return answer;
	}

	@Test
	public void anAdvertAfterADungeonRunAndAnOnlineBattleHoldsTheNextScreenUntilItCloses() throws Exception {
		GameHost host = DungeonRunTest.enterFirstFloor(new GameHost(true));
		BillingState platform = host.engine().getPlatform();
		host.frames(30);
		// Back and yes end the run; the map waits for the advert.
		host.back();
		host.tap(120, 430);
		heldByMainThread(host, 2, platform::isAdShowing);
		go(host, 452, 34, 1);
		// Standard online play signs in first; a second player from this test makes the match.
		go(host, 240, 390, 11);
		host.tap(240, 290);
		host.register("Ann");
		GameSocket other = new GameSocket(new Logger());
		other.connect();
		other.requestStatus("Bob", "bob");
		host.await(() -> host.scene() == 8);
		host.frames(30);
		host.back();
		host.tap(120, 430);
		heldByMainThread(host, 11, platform::isAdShowing);
		other.close();
		host.back();
		host.until(1, 100);
	}

	@Test
	public void theGoldShopsAdvertPays250GoldAndIsNotOfferedWithoutOne() throws Exception {
		GameHost host = title(new GameHost());
		Profile profile = host.engine().getConfig();
		go(host, 240, 290, 2);
		go(host, 332, 34, 4);
		// The gold shop; its first box is 250 gold for watching an advert.
		host.tap(360, 746);
		CatalogItem free = host.engine().getShopLayout().getGoldItems().get(0);
		host.tap(free.gridX + 50, free.gridY + 50);
		host.tap(120, 746);
		assertEquals("WATCH AN ADVERT FOR 250 GOLD?", shown(host));
		host.tap(120, 430);
		assertEquals("YOU EARNED 250 GOLD!", shown(host));
		assertEquals(250, profile.getMoney());
		host.tap(240, 430);
		// As when no advert has loaded: buying the free gold does nothing.
		host.engine().getPlatform().setRewardedAdLoaded(false);
		host.tap(free.gridX + 50, free.gridY + 50);
		host.tap(120, 746);
		assertNull(shown(host));
		assertEquals(250, profile.getMoney());
	}

	@Test
	public void theGoldShopCreditsGoldAndRingsOnlyForAPaidPurchaseTheServerVerified() throws Exception {
		GameHost host = signedIn(title(new GameHost(true)));
		Profile profile = host.engine().getConfig();
		go(host, 240, 290, 2);
		go(host, 332, 34, 4);
		// The gold shop; the billing stand-in answers unpaid until told otherwise.
		host.tap(360, 746);
		CatalogItem gold = named(host.engine().getShopLayout().getGoldItems(), "1000_gold");
		try {
			assertEquals("PURCHASE FAILED", buy(host, gold));
			a_2.setPurchaseAnswer(2);
			assertEquals("PURCHASE PENDING...", buy(host, gold));
			assertEquals(0, profile.getMoney());
			a_2.setPurchaseAnswer(1);
			assertEquals("PURCHASE SUCCESSFUL", buy(host, gold));
			assertEquals(1000, profile.getMoney());
			// The rings tab.
			host.tap(340, 253);
			List<CatalogItem> rings = host.engine().getShopLayout().getRingItems();
			CatalogItem ring = named(rings, "armour_5_ring");
			assertEquals("PURCHASE SUCCESSFUL", buy(host, ring));
			assertFalse(rings.contains(ring));
			named(host.engine().getInventory().getRings(), "armour_5_ring");
		} finally {
			a_2.setPurchaseAnswer(0);
		}
		purchase(host, "no_such_sku");
		assertEquals(2, host.engine().getPlatform().getState());
	}

	@Test
	public void theOnlineShopsBattlePointsAreCreditedByTheServer() throws Exception {
		GameHost host = title(new GameHost(true));
		go(host, 240, 390, 11);
		// Custom play signs in first, then opens the online inventory and its shop.
		host.tap(240, 390);
		host.register("Ann");
		host.await(() -> host.scene() == 9 && !host.engine().getMessageBox().visible);
		host.frames(30);
		go(host, 395, 31, 10);
		host.await(() -> !host.engine().getMessageBox().visible);
		// The battle-point packs.
		host.tap(360, 746);
		String token = host.engine().getConfig().getPlayerId();
		int points = new GameApi().getBattlePoints(token);
		a_2.setPurchaseAnswer(1);
		try {
			// The first box holds the smallest pack, 1_bp.
			assertEquals("PURCHASE SUCCESSFUL", buy(host, 84, 329));
		} finally {
			a_2.setPurchaseAnswer(0);
		}
		assertEquals(points + 1, new GameApi().getBattlePoints(token));
	}

	@Test
	public void shareOpensTheChooserAndRateTheStoreOrElseTheWebPage() {
		GameHost host = title(new GameHost());
		ShadowActivity activity = shadowOf(host.activity);
		String link = "https://play.google.com/store/apps/details?id=" + host.activity.getPackageName();
		host.tap(120, 700);
		Intent chooser = activity.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
		host.tap(360, 700);
		assertEquals(Uri.parse("market://details?id=" + host.activity.getPackageName()), activity.getNextStartedActivity().getData());
		// No store app: only a browser answers.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.android.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
		shadowOf(host.activity.getApplication()).checkActivities(true);
		host.tap(360, 700);
		assertEquals(Uri.parse(link), activity.getNextStartedActivity().getData());
	}

	@Test
	public void theReviewHoldsTheTitleUntilItClosesThenTheTitleTakesInput() {
		GameHost host = new GameHost();
		host.frames(30);
		BillingState platform = host.engine().getPlatform();
		// What the activity sets on every tenth start-up.
		platform.setReviewDue(true);
		host.back();
		heldByMainThread(host, 1, platform::isReviewShowing);
		assertFalse(platform.isReviewDue());
		go(host, 240, 590, 5);
	}

	/** Whether the next launch asks for non-personalised ads (the activity's nonPersonalizedAds). */
	private static boolean nonPersonalised(final boolean eea, final ConsentStatus status) throws Exception {
		ConsentInformation.setInEea(eea);
		ConsentInformation.setStatus(status);
		try {
			GameHost host = new GameHost();
			assertTrue(host.engine().getPlatform().isInterstitialLoaded());
			assertTrue(host.engine().getPlatform().isRewardedAdLoaded());
			Field npa = Match3WarriorsActivity.class.getDeclaredField("nonPersonalizedAds");
			npa.setAccessible(true);
			return npa.getBoolean(host.activity);
		} finally {
			ConsentInformation.setInEea(false);
			ConsentInformation.setStatus(ConsentStatus.NON_PERSONALIZED);
		}
	}

	@Test
	public void theConsentStatusDecidesPersonalisedAdsAndAdsLoadAfterIt() throws Exception {
		assertFalse(nonPersonalised(false, ConsentStatus.NON_PERSONALIZED));
		assertTrue(nonPersonalised(true, ConsentStatus.NON_PERSONALIZED));
		assertFalse(nonPersonalised(true, ConsentStatus.PERSONALIZED));
		// Unknown inside the EEA: the form is shown, and any answer from it asks for non-personalised ads.
		assertTrue(nonPersonalised(true, ConsentStatus.UNKNOWN));
	}

	@Test
	public void anUnverifiedPurchaseFailsAfterTenTriesAndAVerifiedOneIsNotUndone() throws Exception {
		GameHost host = title(new GameHost(true));
		BillingState platform = host.engine().getPlatform();
		Profile profile = host.engine().getConfig();
		a_2.setPurchaseAnswer(1);
		try {
			// Nobody is signed in, so the server refuses to verify: ten tries a second apart.
			long start = System.currentTimeMillis();
			purchase(host, "1000_gold");
			host.await(() -> platform.getState() != 0);
			assertEquals(2, platform.getState());
			assertTrue(System.currentTimeMillis() - start >= 9500);
			assertEquals(0, profile.getMoney());
			signedIn(host);
			platform.setState(0);
			purchase(host, "1000_gold");
			host.await(() -> platform.getState() != 0);
			assertEquals(1, platform.getState());
			// A failure that comes after does not replace the success the shop has yet to show.
			purchase(host, "no_such_sku");
			assertEquals(1, platform.getState());
			assertEquals(1000, profile.getMoney());
		} finally {
			a_2.setPurchaseAnswer(0);
		}
	}
}
