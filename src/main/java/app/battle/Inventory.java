/*
 * Keeps the player's owned items as catalog entries in four lists by kind, plus an equipable list
 * holding the same potion and ring entries. addItem wraps each entity with a label and priority
 * from the shop catalog and files it by kind code: 6 weapons, 7 shields, 8 potions, 10 rings. Any
 * other code is dropped. Each kind list is re-sorted and given grid positions after it changes.
 * Items picked up during a run wait in a pending list until finish moves them in or clearPending
 * discards them. toXml and load write and rebuild the four kind lists.
 */
package app.battle;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

import app.engine.ServiceLocator;
import app.game.sprites.Entity;
import app.game.sprites.HealthPotion;
import app.game.sprites.HealthRing;
import app.game.sprites.Player2;
import app.game.sprites.ShortSword;
import app.game.sprites.Shield;
import app.util.XmlUtil;

public class Inventory {

    private final ServiceLocator game;
    private final List<CatalogItem> weaponList;
    private final List<CatalogItem> shieldList;
    private final List<CatalogItem> ringList;
    private final List<CatalogItem> potionList;
    /**
     * Holds the very entries stored in potionList and ringList, so removing a potion or ring must
     * take it out of both places.
     */
    private final List<CatalogItem> equipableList;
    /**
     * Raw entities from the current run, not yet wrapped as catalog entries.
     */
    private final List<Entity> pendingItems;

    public Inventory(ServiceLocator gameInstance) {
        this.game = gameInstance;
        this.weaponList = new java.util.ArrayList<>();
        this.shieldList = new java.util.ArrayList<>();
        this.ringList = new java.util.ArrayList<>();
        this.potionList = new java.util.ArrayList<>();
        this.equipableList = new java.util.ArrayList<>();
        this.pendingItems = new java.util.ArrayList<>();
    }

    // Places the items in a four-column grid of 103-pixel cells starting at the given origin.
    public static void layoutGrid(List<CatalogItem> items, int startX, int startY) {
        for (int index = 0; index < items.size(); index++) {
            CatalogItem catalogItem = items.get(index);
            // The column is taken first and then scaled: index 5 at origin (34, 279) is column 1,
            // row 1, giving gridX 137 and gridY 382.
            catalogItem.gridX = index % 4;
            int rowIndex = index / 4;
            catalogItem.gridX = (catalogItem.gridX * 103) + startX;
            catalogItem.gridY = (rowIndex * 103) + startY;
        }
    }

    /**
     * Removes only the first entry whose product uuid equals the given one and reports whether
     * anything was removed; each entry needs a non-null product and uuid for the comparison.
     */
    private boolean removeFromList(String uuid, List<CatalogItem> items) {
        for (Iterator<CatalogItem> it = items.iterator(); it.hasNext();) {
            if (it.next().product.uuid.equals(uuid)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * The same arithmetic as layoutGrid with origin (34, 279), applied after sorting so each
     * entry's cell follows its sorted place.
     */
    private void sortAndLayout(List<CatalogItem> items) {
        Collections.sort(items);
        for (int index = 0; index < items.size(); index++) {
            CatalogItem catalogItem = items.get(index);
            catalogItem.gridX = index % 4;
            int rowIndex = index / 4;
            catalogItem.gridX = (catalogItem.gridX * 103) + 34;
            catalogItem.gridY = (rowIndex * 103) + 279;
        }
    }

    /**
     * Uses the same type, name, id and value tags that load reads back.
     */
    private String itemXml(CatalogItem catalogItem) {
        return "<item><type>" + catalogItem.product.kind + "</type><name>" + catalogItem.product.name + "</name><id>"
                + catalogItem.product.uuid + "</id><value>" + catalogItem.product.value + "</value></item>";
    }

    /**
     * A name ending in _ring becomes a ring item. A name ending in _gold adds the number before
     * its first underscore to the money total, so 250_gold adds 250. Other names are ignored, and
     * a non-numeric prefix makes parseInt throw NumberFormatException.
     */
    public void addFromNames(List<String> names) {
        for (String entityName : names) {
            if (entityName.endsWith("_ring")) {
                addItem(new HealthRing(entityName, this.game));
            } else if (entityName.endsWith("_gold")) {
                int amount = Integer.parseInt(entityName.substring(0, entityName.indexOf("_")));
                this.game.getConfig().addMoney(amount);
            }
        }
    }

    /**
     * Priority is a quarter of the catalog price: a kind-6 entity of value 2 costs (1 << 2) * 40 =
     * 160 and gets priority 40. Only the kind's own list is re-sorted; the equipable list just
     * gets the entry appended at its end.
     */
    public void addItem(Entity entity) {
        ShopCatalog shopCatalog = this.game.getShopCatalog();
        CatalogItem catalogItem = new CatalogItem();
        catalogItem.product = entity;
        catalogItem.label = shopCatalog.describe(entity);
        catalogItem.priority = shopCatalog.priceOf(catalogItem.product) / 4;
        int kind = entity.kind;
        if (kind == 6) {
            this.weaponList.add(catalogItem);
            sortAndLayout(this.weaponList);
        } else if (kind == 7) {
            this.shieldList.add(catalogItem);
            sortAndLayout(this.shieldList);
        } else if (kind == 8) {
            this.potionList.add(catalogItem);
            this.equipableList.add(catalogItem);
            sortAndLayout(this.potionList);
        } else if (kind == 10) {
            this.ringList.add(catalogItem);
            this.equipableList.add(catalogItem);
            sortAndLayout(this.ringList);
        }
    }

    /**
     * Keeps an item picked up during a dungeon run; it joins the inventory only if the run is won.
     */
    public void collect(Entity entity) {
        this.pendingItems.add(entity);
    }

    /**
     * Adds the items picked up during the run just won.
     */
    public void finish() {
        // Goes through addItem so pickups get labels, priorities and placement like any other
        // item; clearing afterwards makes a second call add nothing.
        for (Entity entity : this.pendingItems) {
            addItem(entity);
        }
        this.pendingItems.clear();
    }

    /**
     * Drops what an earlier, lost run picked up.
     */
    public void clearPending() {
        this.pendingItems.clear();
    }

    /**
     * Searches weapons, shields, potions and rings in that order and returns the first match or
     * null; the equipable list needs no search since its entries sit in the potion and ring lists.
     */
    public Entity findItem(String uuid) {
        for (CatalogItem catalogItem : this.weaponList) {
            if (catalogItem.product.uuid.equals(uuid)) {
                return catalogItem.product;
            }
        }
        for (CatalogItem catalogItem : this.shieldList) {
            if (catalogItem.product.uuid.equals(uuid)) {
                return catalogItem.product;
            }
        }
        for (CatalogItem catalogItem : this.potionList) {
            if (catalogItem.product.uuid.equals(uuid)) {
                return catalogItem.product;
            }
        }
        for (CatalogItem catalogItem : this.ringList) {
            if (catalogItem.product.uuid.equals(uuid)) {
                return catalogItem.product;
            }
        }
        return null;
    }

    /**
     * Stops at the first of weapons, shields or potions that held the uuid. Otherwise it tries the
     * ring list. Potions and rings are taken out of the equipable list too.
     */
    public void removeItem(String uuid) {
        if (removeFromList(uuid, this.weaponList)) {
            sortAndLayout(this.weaponList);
        } else if (removeFromList(uuid, this.shieldList)) {
            sortAndLayout(this.shieldList);
        } else if (removeFromList(uuid, this.potionList)) {
            // A removed potion is also taken out of the player's potion slots.
            Player2 profile = this.game.getPlayer();
            // Only the first slot found holding the uuid is cleared.
            if (profile.potion1 != null && profile.potion1.uuid.equals(uuid)) {
                profile.potion1 = null;
            } else if (profile.potion2 != null && profile.potion2.uuid.equals(uuid)) {
                profile.potion2 = null;
            } else if (profile.potion3 != null && profile.potion3.uuid.equals(uuid)) {
                profile.potion3 = null;
            }
            sortAndLayout(this.potionList);
            // Keeps the equipable list in step with the potion list.
            removeFromList(uuid, this.equipableList);
        } else {
            removeFromList(uuid, this.ringList);
            removeFromList(uuid, this.equipableList);
        }
    }

    /**
     * Replaces the whole inventory, pending pickups included, with the item elements under the
     * given element.
     */
    public void load(Element parentElement) {
        List<Element> childElements = XmlUtil.getChildElements(parentElement);
        this.weaponList.clear();
        this.shieldList.clear();
        this.potionList.clear();
        this.ringList.clear();
        this.equipableList.clear();
        this.pendingItems.clear();
        Entity entity = null;
        for (Element childElement : childElements) {
            String uuid = XmlUtil.getString("id", childElement);
            int kind = XmlUtil.getInt("type", childElement);
            int value = XmlUtil.getInt("value", childElement);
            String name = XmlUtil.getString("name", childElement);
            // Only the four kind codes addItem files get an entity; any other code skips the
            // element.
            if (kind == 6) {
                entity = new ShortSword(name, this.game);
            } else if (kind == 7) {
                entity = new Shield(name, this.game);
            } else if (kind == 8) {
                entity = new HealthPotion(name, this.game);
            } else if (kind == 10) {
                entity = new HealthRing(name, this.game);
            } else {
                continue;
            }
            // The saved id and value replace the constructor's before addItem, so label and price
            // come from the saved value.
            entity.uuid = uuid;
            entity.value = value;
            addItem(entity);
        }
    }

    /**
     * The equipable list is not written, since load rebuilds it through addItem.
     */
    public String toXml() {
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<inventory>");
        for (CatalogItem catalogItem : this.weaponList) {
            xmlBuilder.append(itemXml(catalogItem));
        }
        for (CatalogItem catalogItem : this.shieldList) {
            xmlBuilder.append(itemXml(catalogItem));
        }
        for (CatalogItem catalogItem : this.potionList) {
            xmlBuilder.append(itemXml(catalogItem));
        }
        for (CatalogItem catalogItem : this.ringList) {
            xmlBuilder.append(itemXml(catalogItem));
        }
        xmlBuilder.append("</inventory>");
        return xmlBuilder.toString();
    }

    /**
     * The getters return the live lists, so a caller's changes alter the inventory directly
     * without re-sorting.
     */
    public List<CatalogItem> getPotions() {
        return this.potionList;
    }

    public List<CatalogItem> getRings() {
        return this.ringList;
    }

    public List<CatalogItem> getShields() {
        return this.shieldList;
    }

    public List<CatalogItem> getEquipable() {
        return this.equipableList;
    }

    public List<CatalogItem> getWeapons() {
        return this.weaponList;
    }
}
