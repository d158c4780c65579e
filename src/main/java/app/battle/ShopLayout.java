/*
 * Builds the shop's item lists and places each one on a four-column screen grid. build fills the
 * weapon, shield, consumable, ring and gold lists from the game config, the shop catalog, random
 * rolls and platform SKU details, then sorts and lays each list out. parseItems instead replaces
 * the weapon, shield and consumable lists from XML and reloads the pass list. Each getter returns
 * its field directly, so callers see later rebuilds and removals. slotCount is set by build and
 * read by the weapon and shield loaders.
 */
package app.battle;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import app.engine.ServiceLocator;
import app.game.sprites.BattlePointEntity;
import app.game.sprites.Entity;
import app.game.sprites.HealthPotion;
import app.game.sprites.HealthRing;
import app.game.sprites.MoneyEntity;
import app.game.sprites.Shield;
import app.game.sprites.ShortSword;
import app.util.RandomUtil;
import app.util.XmlUtil;

public class ShopLayout {
	
	private final ServiceLocator provider;
	private final List<CatalogItem> weaponItems;
	private final List<CatalogItem> shieldItems;
	private final List<CatalogItem> consumableItems;
	private final List<CatalogItem> ringItems;
	private final List<CatalogItem> goldItems;
	private final List<CatalogItem> passItems;
	/**
	 * Upper bound for random weapon and shield values; it stays zero until build runs, and
	 * parseItems does not change it.
	 */
	private int slotCount;

	public ShopLayout(final ServiceLocator serviceLocator) {
		provider = serviceLocator;
		weaponItems = new ArrayList<>();
		shieldItems = new ArrayList<>();
		consumableItems = new ArrayList<>();
		ringItems = new ArrayList<>();
		goldItems = new ArrayList<>();
		passItems = new ArrayList<>();
	}
	
	/**
	 * Pass items keep priority 0, and have no grid position until layoutItems runs.
	 */
	private void addPassItem(final BattlePointEntity product, final String label, final String price) {
		final CatalogItem item = new CatalogItem();
		item.product = product;
		item.label = label;
		item.price = price;
		passItems.add(item);
	}
	
	private void loadPassItems() {
		passItems.clear();
		final ShopCatalog shopState = provider.getShopCatalog();
		final Map<String, SkuDetails> skuDetailsList = provider.getPlatform().getSkuDetailsById();
		for (final String key : skuDetailsList.keySet()) {
			if (!key.endsWith("_bp")) {
				continue;
			}
			// The number before the first underscore becomes the value, so an id like 500_bp gives
			// 500; a non-numeric prefix makes parseInt throw.
			final int value = Integer.parseInt(key.substring(0, key.indexOf("_")));
			final BattlePointEntity product = new BattlePointEntity(provider);
			product.name = key;
			product.value = value;
			addPassItem(product, shopState.describe(product), skuDetailsList.get(key).a());
		}
	}
	
	private void addGoldItem(final MoneyEntity product, final String label, final String price) {
		final CatalogItem item = new CatalogItem();
		item.product = product;
		// The label argument is used as a key for getAudio().getString, so the stored label is
		// that lookup's result, not the argument itself.
		item.label = provider.getAudio().getString(label);
		// Any item worth 250, such as the free one from loadGoldItems, gets priority 0; all others
		// get Integer.MAX_VALUE.
		item.priority = product.value == 250 ? 0 : Integer.MAX_VALUE; 
		item.price = price;
		goldItems.add(item);
	}
	
	private void loadGoldItems() {
		goldItems.clear();
		final ShopCatalog shopState = provider.getShopCatalog();
		final Map<String, SkuDetails> skuDetailsList = provider.getPlatform().getSkuDetailsById();
		// A 250-value entry is always added first, with the getString("FREE") text as its price
		// and no SKU name.
		final MoneyEntity product = new MoneyEntity(provider);
		product.value = 250;
		addGoldItem(product, shopState.describe(product),
				provider.getAudio().getString("FREE"));
		for (final String key : skuDetailsList.keySet()) {
			if (!key.endsWith("_gold")) {
				continue;
			}
			// Same prefix parsing as the pass items: an id like 1000_gold gives value 1000.
			final int value = Integer.parseInt(key.substring(0, key.indexOf("_")));
			final MoneyEntity moneyItem = new MoneyEntity(provider);
			moneyItem.name = key;
			moneyItem.value = value;
			addGoldItem(moneyItem, shopState.describe(moneyItem), skuDetailsList.get(key).a());
		}
	}
	
	private void loadConsumableItems() {
		consumableItems.clear();
		// The count comes from RandomUtil.randomInt(4, 12), so the list size can change on every
		// build.
		final int numItems = RandomUtil.randomInt(4, 12);
		final ShopCatalog shopState = provider.getShopCatalog();
		for (int i = 0; i < numItems; i++) {
			final CatalogItem item = new CatalogItem();
			item.product = new HealthPotion(shopState.randomPotion(), provider);
			item.priority = shopState.priceOf(item.product);
			// The catalog price is doubled once per ten completed levels, on top of one base
			// doubling. For 25 levels the shift is 25 / 10 + 1 = 3, a multiplier of 8.
			final int multiplier = (1 << (provider.getConfig().getLevelsCompleted() / 10 + 1));
			item.priority = multiplier * item.priority;
			item.label = shopState.describe(item.product);
			consumableItems.add(item);
		}
	}
	
	private void addRingItem(final HealthRing product, final String label, final String price) {
		final CatalogItem item = new CatalogItem();
		item.product = product;
		item.label = label;
		item.priority = Integer.MAX_VALUE;
		item.price = price;
		ringItems.add(item);
	}
	
	private void loadRingItems() {
		ringItems.clear();
		final ShopCatalog shopState = provider.getShopCatalog();
		final Map<String, SkuDetails> skuDetailsList = provider.getPlatform().getSkuDetailsById();
		final Inventory gameState = provider.getInventory();
		for (final String key : skuDetailsList.keySet()) {
			if (!key.endsWith("_ring")) {
				continue;
			}
			boolean alreadyItem = false;
			// A ring SKU is skipped when the inventory already holds a ring whose product name
			// equals the SKU id, so owned rings are not offered again.
			for (final CatalogItem item:gameState.getRings()) {
				if (item.product.name.equals(key)) {
					alreadyItem = true;
					break;
				}
			}
			if (!alreadyItem) {
				final HealthRing product = new HealthRing(key, provider);
				addRingItem(product, shopState.describe(product),
						skuDetailsList.get(key).a());
			}
		}
	}
	
	private void loadShieldItems() {
		shieldItems.clear();
		final int numItems = RandomUtil.randomInt(4, 12);
		final ShopCatalog shopState = provider.getShopCatalog();
		for (int i = 0; i < numItems; i++) {
			final CatalogItem item = new CatalogItem();
			item.product = new Shield(shopState.randomShield(), provider);
			// The value is rolled from 1 up to slotCount, so the range widens as build raises
			// slotCount with completed levels.
			item.product.value = RandomUtil.randomInt(1, slotCount);
			item.priority = shopState.priceOf(item.product);
			item.label = shopState.describe(item.product);
			shieldItems.add(item);
		}
	}
	
	private void loadWeaponItems() {
		weaponItems.clear();
		final int numItems = RandomUtil.randomInt(4, 12);
		final ShopCatalog shopState = provider.getShopCatalog();
		for (int i = 0; i < numItems; i++) {
			final CatalogItem item = new CatalogItem();
			item.product = new ShortSword(shopState.randomWeapon(), provider);
			// Same value roll as the shields, bounded by the slotCount that build set before this
			// call.
			item.product.value = RandomUtil.randomInt(1, slotCount);
			item.label = shopState.describe(item.product);
			item.priority = shopState.priceOf(item.product);
			weaponItems.add(item);
		}
	}
	
	private void layoutItems(final List<CatalogItem> items) {
		// Sorting uses CatalogItem.compareTo, so null products go last and the rest order by kind,
		// then value; priority plays no part.
		Collections.sort(items);
		for (int i = 0; i < items.size(); i++) {
			final CatalogItem item = items.get(i);
			// Positions run in rows of four at a 103-pixel pitch from (34, 279). Index 5 lands in
			// column 1, row 1, at (137, 382).
			item.gridX = i % 4;
			final int rowIndex = i / 4;
			item.gridX = item.gridX * 103 + 34;
			item.gridY = rowIndex * 103 + 279;
		}
	}
	
	public void build() {
		// Three slots plus one per three completed levels, capped at 17. For example, 20 levels
		// gives 20 / 3 + 3 = 9.
		slotCount = provider.getConfig().getLevelsCompleted() / 3 + 3;
		if (slotCount > 17) {
			slotCount = 17;
		}
		// Weapon and shield loads read slotCount, so the cap above must come first.
		loadWeaponItems();
		loadShieldItems();
		loadConsumableItems();
		loadRingItems();
		loadGoldItems();
		// Layout runs after all loads, so each list is sorted once it is complete. The pass list
		// is neither loaded nor laid out here.
		layoutItems(weaponItems);
		layoutItems(shieldItems);
		layoutItems(consumableItems);
		layoutItems(ringItems);
		layoutItems(goldItems);
	}
	
	/**
	 * Type codes are 0 for weapons, 1 for shields, 2 for consumables and 4 for rings; other codes do
	 * nothing. Only the first matching uuid is removed, and the list is re-laid out even when
	 * nothing matched.
	 */
	public void removeItem(final int type, final String uuid) {
		// Removal goes through the iterator so the list can shrink during the loop without a
		// ConcurrentModificationException.
		if (type == 0) {
			for (final Iterator<CatalogItem> i = weaponItems.iterator();
					i.hasNext();) {
				final CatalogItem item = i.next();
				if (item.product.uuid.equals(uuid)) {
					i.remove();
					break;
				}
			}
			layoutItems(weaponItems);
		} else if (type == 1) {
			for (final Iterator<CatalogItem> i = shieldItems.iterator();
					i.hasNext();) {
				final CatalogItem item = i.next();
				if (item.product.uuid.equals(uuid)) {
					i.remove();
					break;
				}
			}
			layoutItems(shieldItems);
		} else if (type == 2) {
			for (final Iterator<CatalogItem> i = consumableItems.iterator();
					i.hasNext();) {
				final CatalogItem item = i.next();
				if (item.product.uuid.equals(uuid)) {
					i.remove();
					break;
				}
			}
			layoutItems(consumableItems);
		} else if (type == 4) {
			for (final Iterator<CatalogItem> i = ringItems.iterator();
					i.hasNext();) {
				final CatalogItem item = i.next();
				if (item.product.uuid.equals(uuid)) {
					i.remove();
					break;
				}
			}
			layoutItems(ringItems);
		}
	}
	
	/**
	 * Replaces the weapon, shield and consumable lists from the XML children; ring and gold lists are
	 * left as they are. Type 6 goes to weapons, 7 to shields, 8 and 10 to consumables; other types are
	 * skipped. The pass list is reloaded from SKU details.
	 */
	public void parseItems(final Element rootNode) {
		final List<Element> nodes = XmlUtil.getChildElements(rootNode);
		final ShopCatalog shopState = provider.getShopCatalog();
		weaponItems.clear();
		shieldItems.clear();
		consumableItems.clear();
		// product is reassigned for every accepted node; nodes of unknown type continue before it
		// is used.
		Entity product = null;
		for (final Element node:nodes) {
			final String uuid = XmlUtil.getAttribute("id", node);
			final int type = XmlUtil.getIntAttribute("type", node);
			final int value = XmlUtil.getIntAttribute("value", node);
			final int priority = XmlUtil.getIntAttribute("price", node);
			final String assetName = XmlUtil.getAttribute("name", node);
			if (type == 6) {
				product = new ShortSword(assetName, provider);
			} else if (type == 7) {
				product = new Shield(assetName, provider);
			} else if (type == 8) {
				product = new HealthPotion(assetName, provider);
			} else if (type == 10) {
				product = new HealthRing(assetName, provider);
			} else {
				continue;
			}
			// Value and price come from the XML here, not from random rolls or catalog prices as
			// in build.
			product.uuid = uuid;
			product.value = value;
			final CatalogItem item = new CatalogItem();
			item.product = product;
			item.label = shopState.describe(product);
			item.priority = priority;
			if (type == 6) {
				weaponItems.add(item);
			} else if (type == 7) {
				shieldItems.add(item);
			} else {
				consumableItems.add(item);
			}
		}
		// The pass list is rebuilt and laid out with the three parsed lists; ring and gold items
		// keep their positions from their last layout.
		loadPassItems();
		layoutItems(weaponItems);
		layoutItems(shieldItems);
		layoutItems(consumableItems);
		layoutItems(passItems);
	}
	
	public List<CatalogItem> getPassItems() {
		return passItems;
	}

	public List<CatalogItem> getGoldItems() {
		return goldItems;
	}

	public List<CatalogItem> getConsumableItems() {
		return consumableItems;
	}

	public List<CatalogItem> getRingItems() {
		return ringItems;
	}

	public List<CatalogItem> getShieldItems() {
		return shieldItems;
	}

	public List<CatalogItem> getWeaponItems() {
		return weaponItems;
	}

}
