/*
 * Drives the game through GameHost taps in screen pixels to check the map's shop and inventory:
 * buying, selling, equipping, entering floors and going Back, plus item parsing called directly.
 * Each UI test starts at the title through title(). It reaches a screen through go() or screen(),
 * which tap and then run frames until the scene number arrives and fades in. Item boxes are hit at
 * the grid position the layout gave each CatalogItem.
 */
package app.dungeon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.lorlezo.match3warriors.GameHost;

import app.battle.CatalogItem;
import app.battle.Inventory;
import app.battle.Profile;
import app.battle.ShopLayout;
import app.game.sprites.Entity;
import app.game.sprites.HealthPotion;
import app.game.sprites.Player2;
import app.game.sprites.Shield;
import app.game.sprites.ShortSword;
import app.util.XmlUtil;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ShopInventoryTest {

	/** Starts the game and leaves the first launch's help screen for the title. */
	private static GameHost title() {
		GameHost host = new GameHost();
		// The first launch opens on the help screen, so title buttons only answer after this.
		host.title();
		return host;
	}

	/** Taps at x, y and waits until the screen it leads to has faded in. */
	private static void go(GameHost host, int x, int y, int scene) {
		host.tap(x, y);
		// until throws an AssertionError if the scene has not arrived within 100 frames, so a
		// wrong tap fails here rather than at a later assert.
		host.until(scene, 100);
		host.frames(30);
	}

	/** Title, play, then the map's shop (4) or inventory (7) button. */
	private static GameHost screen(GameHost host, int scene) {
		// The title's play button leads to the map, scene 2.
		go(host, 240, 290, 2);
		// Only scene 4 picks the shop button at x 332; any other value taps the inventory button
		// at x 392.
		go(host, scene == 4 ? 332 : 392, 34, scene);
		return host;
	}

	/**
	 * Matches by identity (==) of the product, so an equal but separate entity is not found; an
	 * absent item fails the test with its name.
	 */
	private static CatalogItem entry(List<CatalogItem> items, Entity item) {
		for (CatalogItem entry : items) {
			if (entry.product == item) {
				return entry;
			}
		}
		throw new AssertionError(item.name + " not listed");
	}

	/** Taps the item's box where the screen laid it out. */
	private static void tapItem(GameHost host, List<CatalogItem> items, Entity item) {
		CatalogItem entry = entry(items, item);
		// 50 px right and down from the entry's grid position lands inside its box.
		host.tap(entry.gridX + 50, entry.gridY + 50);
	}

	@Test
	public void buyingTakesThePriceAndAddsTheItemAndAWeaponMayBeEquipped() {
		GameHost host = title();
		Profile profile = host.engine().getConfig();
		// Enough money that all three purchases succeed.
		profile.addMoney(100000);
		screen(host, 4);
		ShopLayout shop = host.engine().getShopLayout();
		Inventory inventory = host.engine().getInventory();
		Player2 player = host.engine().getPlayer();
		// These same lists are checked after each buy for the item's removal.
		List<List<CatalogItem>> tabs = Arrays.asList(shop.getWeaponItems(), shop.getShieldItems(), shop.getConsumableItems());
		Entity[] bought = new Entity[3];
		for (int tab = 0; tab < 3; tab++) {
			// The weapons, shields and potions tabs, then the first box and buy.
			host.tap(98 + tab * 140, 253);
			CatalogItem item = tabs.get(tab).get(0);
			bought[tab] = item.product;
			int money = profile.getMoney();
			// The first box, then the buy button.
			host.tap(84, 329);
			host.tap(120, 746);
			// A purchase takes item.priority from the money.
			assertEquals(money - item.priority, profile.getMoney());
			assertSame(item.product, inventory.findItem(item.product.uuid));
			assertFalse(tabs.get(tab).contains(item));
			// A weapon or shield asks "EQUIP THIS ITEM?": yes for the weapon, Back (no) for the shield.
			assertEquals(tab < 2, host.engine().getMessageBox().visible);
			if (tab == 0) {
				// The message box's yes button.
				host.tap(120, 430);
			} else if (tab == 1) {
				host.back();
			}
		}
		host.frames(5);
		assertEquals(4, host.scene());
		assertSame(bought[0], player.weapon);
		// The shield was declined, so the player keeps the one worn before.
		assertNotSame(bought[1], player.shield);
		assertSame(bought[2], player.potion1);
	}

	@Test
	public void sellingPaysTheItemsPriceAndAnEquippedItemIsNotSold() {
		GameHost host = title();
		Profile profile = host.engine().getConfig();
		Inventory inventory = host.engine().getInventory();
		Shield spare = new Shield("tower_shield_steel", host.engine());
		// Added before the shop opens, so the selling tab lists it.
		spare.value = 3;
		inventory.addItem(spare);
		screen(host, 4);
		// The selling tab, then the shields tab.
		host.tap(319, 29);
		host.tap(238, 253);
		CatalogItem item = entry(inventory.getShields(), spare);
		tapItem(host, inventory.getShields(), spare);
		host.tap(120, 746);
		// Money starts at 0 here, so it now equals what the sale paid.
		assertEquals(item.priority, profile.getMoney());
		// Rules out 0 equalling 0 making the check above pass with nothing paid.
		assertTrue(item.priority > 0);
		assertNull(inventory.findItem(spare.uuid));
		// The shield left is the one the player wears.
		Shield worn = host.engine().getPlayer().shield;
		tapItem(host, inventory.getShields(), worn);
		host.tap(120, 746);
		// Tapping buy on the worn shield pays nothing and keeps it in the inventory.
		assertEquals(item.priority, profile.getMoney());
		assertSame(worn, inventory.findItem(worn.uuid));
	}

	@Test
	public void equippingPutsTheChosenInventoryItemsOnThePlayer() {
		GameHost host = title();
		Inventory inventory = host.engine().getInventory();
		Player2 player = host.engine().getPlayer();
		ShortSword sword = new ShortSword("great_axe_gold", host.engine());
		sword.value = 5;
		Shield shield = new Shield("tower_shield_steel", host.engine());
		shield.value = 5;
		HealthPotion potion = new HealthPotion("health_50", host.engine());
		inventory.addItem(sword);
		inventory.addItem(shield);
		inventory.addItem(potion);
		// A bought ring arrives as its product name; health_10_ring adds 10 to max hp.
		inventory.addFromNames(Arrays.asList("health_10_ring"));
		Entity ring = inventory.getRings().get(0).product;
		screen(host, 7);
		// Read before the ring is equipped, so the +10 checked below comes from the ring alone.
		int maxHp = player.maxHp;
		// Each slot box, replace, the item in the list, select.
		int[][] slots = {{77, 314}, {404, 314}, {186, 314}, {95, 443}};
		List<List<CatalogItem>> lists = Arrays.asList(inventory.getWeapons(), inventory.getShields(), inventory.getRings(), inventory.getPotions());
		Entity[] items = {sword, shield, ring, potion};
		for (int i = 0; i < 4; i++) {
			host.tap(slots[i][0], slots[i][1]);
			host.tap(120, 746);
			tapItem(host, lists.get(i), items[i]);
			host.tap(120, 746);
		}
		assertSame(sword, player.weapon);
		assertSame(shield, player.shield);
		assertSame(ring, player.ring1);
		assertSame(potion, player.potion1);
		assertEquals(maxHp + 10, player.maxHp);
	}

	@Test
	public void itemsOfAnotherTypeAreLeftOutARemovedPotionLeavesEveryListAndEmptyEntriesSortAlike() throws Exception {
		// No title() needed: parsing and inventory calls work on the engine without the screens.
		GameHost host = new GameHost();
		String pillar = "<item id=\"p\" type=\"9\" value=\"1\" price=\"5\" name=\"pillar\"/>";
		ShopLayout shop = host.engine().getShopLayout();
		// The second item is derived by replacement: type 9 becomes 6, and each quote followed by
		// p becomes quote s, so id "p" becomes "s" and name "pillar" becomes "sillar".
		shop.parseItems(XmlUtil.parse("<items>" + pillar + pillar.replace("9", "6").replace("\"p", "\"s") + "</items>").getDocumentElement());
		// Only the type 6 item lands in the weapons list; the type 9 one is in neither list.
		assertEquals(1, shop.getWeaponItems().size());
		assertEquals(0, shop.getConsumableItems().size());
		Inventory inventory = host.engine().getInventory();
		inventory.load(XmlUtil.parse("<inventory><item><type>9</type><name>pillar</name><id>p</id><value>1</value></item>"
				+ "<item><type>6</type><name>short_sword_brown</name><id>s</id><value>1</value></item></inventory>").getDocumentElement());
		// The type 9 entry is dropped on load, while the type 6 one is kept.
		assertNull(inventory.findItem("p"));
		assertEquals("s", inventory.getWeapons().get(0).product.uuid);
		HealthPotion potion = new HealthPotion("health_25", host.engine());
		inventory.addItem(potion);
		inventory.removeItem(potion.uuid);
		// The potion leaves no entry behind in the equipable list.
		assertTrue(inventory.getEquipable().isEmpty());
		// Two empty entries compare as equal.
		assertEquals(0, new CatalogItem().compareTo(new CatalogItem()));
	}

	@Test
	public void onlyUnlockedFloorsCanBeEntered() {
		GameHost host = title();
		go(host, 240, 290, 2);
		// Floor 2's ENTER sits one floor (120 px) above floor 1's; no floor is won yet.
		host.tap(240, 622);
		host.frames(5);
		// No floor is won, so floor 2's ENTER raises no box and the map stays.
		assertFalse(host.engine().getMessageBox().visible);
		assertEquals(2, host.scene());
		// The exit button leads back to the title.
		go(host, 452, 34, 1);
		// Marks floor index 0 won, which unlocks the next floor.
		host.engine().getConfig().recordLevelScore(0, 10);
		go(host, 240, 290, 2);
		host.tap(240, 622);
		assertTrue(host.engine().getMessageBox().visible);
		host.tap(120, 430);
		host.until(3, 100);
		// Floor 2 is level 1, so level numbers count from 0.
		assertEquals(1, host.engine().getPlatform().getLevel());
	}

	@Test
	public void backLeavesTheShopAndTheInventoryForTheMapAndTheMapForTheTitle() {
		GameHost host = screen(title(), 4);
		// Back from the shop returns to the map, scene 2.
		host.back();
		host.until(2, 100);
		host.frames(30);
		go(host, 392, 34, 7);
		host.back();
		host.until(2, 100);
		host.frames(30);
		// Back from the map returns to the title, scene 1.
		host.back();
		host.until(1, 100);
	}
}
