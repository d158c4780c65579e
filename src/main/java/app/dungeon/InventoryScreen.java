/*
 * Runs the equipment screen as a small state machine driven by an overlay tween and one touch
 * event per frame. It has seven slots: sword, shield, two rings and three potions. In the
 * equipment view (state 1) the player taps a slot; Replace opens the selection view (state 2),
 * which shows the inventory items of that slot's kind in a four-column grid that scrolls by
 * dragging. Select writes the chosen item to both the slot and the matching Player2 field, turning
 * ring bonuses off and on so each ring counts once. reset() copies the player's gear into the
 * slots and starts the opening overlay. update() only advances that overlay until it finishes, and
 * leaving for the shop or map runs through the same overlay.
 */
package app.dungeon;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import app.battle.CatalogItem;
import app.battle.Inventory;
import app.battle.ShopCatalog;
import app.engine.ResourceIndex;
import app.engine.ServiceLocator;
import app.game.sprites.Entity;
import app.game.sprites.HealthPotion;
import app.game.sprites.HealthRing;
import app.game.sprites.Player2;
import app.game.sprites.Shield;
import app.game.sprites.ShortSword;
import game.collision.CollisionChecker;
import game.collision.CollisionUtil;
import app.input.TouchEvent;
import render.text.Canvas;
import render.text.GlyphQuad;
import render.text.Rect;
import render.text.Tween;
import app.ui.Button;
import app.ui.Pointer;

/**
 * Positions, sizes and the y constants 279, 600 and 706 are in a fixed 480 by 800 layout space,
 * the same one the background tiling loop in draw covers.
 */
public class InventoryScreen extends BaseScreen {
    private final GlyphQuad inventoryBackground;
    private final GlyphQuad descriptionBox;
    private final GlyphQuad shadowImage;
    private final GlyphQuad equipmentPanel;
    private final GlyphQuad inventoryPanel;
    private final GlyphQuad itemBox;
    private final GlyphQuad itemBoxSelected;
    private final GlyphQuad healthIcon;
    private final GlyphQuad damageIcon;
    private final GlyphQuad armourIcon;
    private final GlyphQuad betterIcon;
    private final GlyphQuad worseIcon;

    private final Button selectButton;   // equips the highlighted item
    private final Button replaceButton;  // "change item"
    private final Button removeButton;   // "remove item"
    private final Button cancelButton;

    // Shortcuts to the shop and the map.
    private final Button shopButton;
    private final Button mapButton;

    private final Player2 player;
    private final Inventory itemList;

    /**
     * Each slot is a CatalogItem used as a fixed box on screen: gridX and gridY place it, product
     * holds the equipped Entity or null, and label holds the text from describe() that is shown as
     * the title when the slot is tapped.
     */
    private final CatalogItem swordSlot;
    private final CatalogItem shieldSlot;
    private final CatalogItem ring1Slot;
    private final CatalogItem ring2Slot;
    private final CatalogItem potion1Slot;
    private final CatalogItem potion2Slot;
    private final CatalogItem potion3Slot;

    /**
     * Unlike the other coordinates, the clip rectangle is multiplied by scaleX and scaleY, so it
     * is in scaled pixels rather than layout units.
     */
    private final Rect clipRect;

    private int state;                  // 0=opening, 1=equipment view, 2=selection view, 3=leaving for shop, 4=leaving for map
    private CatalogItem selectedSlot;   // currently tapped item box (null when none)
    private int selectedIndex;          // which equipment slot is selected: 0=sword,1=shield,2=ring1,3=ring2,4-6=potions
    private List<CatalogItem> items;    // items matching the selected equipment type
    /**
     * Holds -500 as a sentinel meaning that no drag has been seen yet, so the first pressed frame
     * adds no scroll delta.
     */
    private float lastTouchY;
    /**
     * Top y of the item grid; dragging keeps it between scrollMin and 279.
     */
    private int scrollY;
    /**
     * Lowest value scrollY may reach; it equals 279 when the grid fits and needs no scrolling.
     */
    private int scrollMin;

    // Blink timers for the shop/map buttons.
    private int blinkTimer = 0;
    private int blinkTimer2 = 0;

    /**
     * Places select and replace at the same spot (15,706), and remove and cancel at (255,706).
     * This works because draw shows only one pair per state.
     */
    public InventoryScreen(ServiceLocator locator, Canvas canvas, float scaleX, float scaleY) {
        super(locator, canvas, scaleX, scaleY, true);

        inventoryBackground = textures.load("gfx/inventory_screen/inventory_background.png", true);
        descriptionBox = textures.load("gfx/shop_screen/item_description_box.png", true);
        shadowImage = textures.load("gfx/dungeon/shadow.png", true);
        equipmentPanel = textures.load("gfx/inventory_screen/equipment_panel.png", true);
        inventoryPanel = textures.load("gfx/inventory_screen/inventory_panel.png", true);
        itemBox = textures.load("gfx/shop_screen/item_box.png", true);
        itemBoxSelected = textures.load("gfx/shop_screen/item_box_selected.png", true);
        healthIcon = textures.load("gfx/ui/health_icon.png", true);
        damageIcon = textures.load("gfx/ui/damage_icon.png", true);
        armourIcon = textures.load("gfx/ui/armour_icon.png", true);
        betterIcon = textures.load("gfx/shop_screen/better.png", true);
        worseIcon = textures.load("gfx/shop_screen/worse.png", true);

        replaceButton = new Button("gfx/inventory_screen/replace_button.png", textures);
        replaceButton.x = 15;
        replaceButton.y = 706;

        selectButton = new Button("gfx/inventory_screen/select_button.png", textures);
        selectButton.x = 15;
        selectButton.y = 706;

        removeButton = new Button("gfx/inventory_screen/remove_button.png", textures);
        removeButton.x = 255;
        removeButton.y = 706;

        cancelButton = new Button("gfx/online_screen/cancel_button.png", textures);
        cancelButton.x = 255;
        cancelButton.y = 706;

        shopButton = new Button("gfx/ui/shop_button.png", textures);
        shopButton.x = 371;
        shopButton.y = 7;
        mapButton = new Button("gfx/ui/map_button.png", textures);
        mapButton.x = 422;
        mapButton.y = 7;

        player = locator.getPlayer();
        itemList = locator.getInventory();

        swordSlot = new CatalogItem();
        swordSlot.gridX = 27;
        swordSlot.gridY = 264;

        shieldSlot = new CatalogItem();
        shieldSlot.gridX = 354;
        shieldSlot.gridY = 264;

        ring1Slot = new CatalogItem();
        ring1Slot.gridX = 136;
        ring1Slot.gridY = 264;

        ring2Slot = new CatalogItem();
        ring2Slot.gridX = 245;
        ring2Slot.gridY = 264;

        potion1Slot = new CatalogItem();
        potion1Slot.gridX = 45;
        potion1Slot.gridY = 393;

        potion2Slot = new CatalogItem();
        potion2Slot.gridX = 190;
        potion2Slot.gridY = 393;

        potion3Slot = new CatalogItem();
        potion3Slot.gridX = 336;
        potion3Slot.gridY = 393;

        clipRect = new Rect();
        clipRect.x = 0;
        // Example: with scaleY 1.5 the clip band starts at y 319 and is 462 high, covering the
        // 308-unit panel area from layout y 213.
        clipRect.y = (int) (213.0f * scaleY);
        clipRect.width = (int) (480.0f * scaleX);
        clipRect.height = (int) (308.0f * scaleY);
    }

    // Clears other slots that hold the item just put into the given slot.
    private void unequipSlot(int index) {
        // Slots are compared with ==, so only the same Entity instance in another slot counts as a
        // duplicate. Indices 0 and 1 have no case because the sword and the shield each have a
        // single slot.
        switch (index) {
            case 2:
                // Before it is emptied, the other ring slot has its bonus removed, so a ring moved
                // between slots never leaves its bonus applied twice.
                if (ring2Slot.product == ring1Slot.product) {
                    player.applyRingBonus(player.ring2, false);
                    ring2Slot.product = null;
                    player.ring2 = null;
                }
                break;

            case 3:
                if (ring1Slot.product == ring2Slot.product) {
                    player.applyRingBonus(player.ring1, false);
                    ring1Slot.product = null;
                    player.ring1 = null;
                }
                break;

            case 4:
                // Potions carry no bonus, so only the slot and the player field are cleared; both
                // other potion slots are checked because the same potion may sit in either.
                if (potion2Slot.product == potion1Slot.product) {
                    potion2Slot.product = null;
                    player.potion2 = null;
                }
                if (potion3Slot.product == potion1Slot.product) {
                    potion3Slot.product = null;
                    player.potion3 = null;
                }
                break;

            case 5:
                if (potion1Slot.product == potion2Slot.product) {
                    potion1Slot.product = null;
                    player.potion1 = null;
                }
                if (potion3Slot.product == potion2Slot.product) {
                    potion3Slot.product = null;
                    player.potion3 = null;
                }
                break;

            case 6:
                if (potion2Slot.product == potion3Slot.product) {
                    potion2Slot.product = null;
                    player.potion2 = null;
                }
                if (potion1Slot.product == potion3Slot.product) {
                    potion1Slot.product = null;
                    player.potion1 = null;
                }
                break;
        }
    }

    private void drawSlot(CatalogItem slot, String label) {
        // A slot gets the highlighted frame only while some slot is selected and it is that slot;
        // with no selection every frame is plain.
        if (selectedSlot != null) {
            GlyphQuad frame = (slot == selectedSlot) ? itemBoxSelected : itemBox;
            renderer.drawImage(frame, slot.gridX, slot.gridY);
        } else {
            renderer.drawImage(itemBox, slot.gridX, slot.gridY);
        }

        if (slot.product != null) {
            // The product image is looked up in the texture registry using the product's
            // getFrameDuration() value. It is then centred in the box; for example, a 100-wide box
            // and a 60-wide image put the image 20 units in.
            GlyphQuad img = game.getTextureRegistry().getResource(slot.product.getFrameDuration());
            renderer.drawImage(img,
                    slot.gridX + itemBox.width / 2 - img.width / 2,
                    slot.gridY + itemBox.height / 2 - img.height / 2);

            // In the selection view, weapons (kind 6) are compared with player.weapon.value and
            // shields (kind 7) with player.shield.value. A higher value draws the better icon, a
            // lower one the worse icon, and an equal value or any other kind draws neither.
            if (state == 2) {
                Entity slotItem = slot.product;
                if (slotItem.kind == 6 || slotItem.kind == 7) {
                    int slotValue = (slotItem.kind == 6) ? player.weapon.value : player.shield.value;
                    if (slotItem.value > slotValue) {
                        renderer.drawImage(betterIcon, slot.gridX + 74, slot.gridY + 66);
                    } else if (slotItem.value < slotValue) {
                        renderer.drawImage(worseIcon, slot.gridX + 74, slot.gridY + 66);
                    }
                }
            }
        }

        // The label sits in a 30-high band that starts 3 units above the box's bottom edge, so it
        // overlaps the frame slightly.
        if (label != null) {
            textBounds.x = slot.gridX;
            textBounds.y = slot.gridY + itemBox.height - 3;
            textBounds.width = itemBox.width;
            textBounds.height = 30;
            textRenderer.drawText(1, 1, label, 20, textBounds, 1, 1, 0.0f, null);
        }
    }

    private void handleMenuPress() {
        // Advances the overlay by one step on each call; the state changes below happen only on
        // the call where the overlay finishes.
        Tween t = sceneManager.getOverlay();
        t.advance();

        if (t.isFinished()) {
            switch (state) {
                case 0:
                    // The opening overlay has finished, so the equipment view starts taking input.
                    state = 1;
                    break;
                case 3:
                    // Settings are applied before the scene switch in both leaving states: state 3
                    // (shop) goes to scene 4 and state 4 (map) goes to scene 2.
                    applySettings();
                    sceneManager.setScene(4);
                    break;
                case 4:
                    applySettings();
                    sceneManager.setScene(2);
                    break;
            }
        }
    }

    private void layoutItems() {
        // The row count is the item count divided by 4, rounded up. Example: 14 items give 3 + 1 =
        // 4 rows, one more than the three that fit, so scrollMin = 279 - itemBox.height and the
        // start is raised by a quarter box. With 10 items there are 3 rows, scrollMin stays 279
        // and nothing scrolls.
        scrollY = 279;
        scrollMin = items.size() / 4;
        scrollMin += items.size() % 4 == 0 ? 0 : 1;

        if (scrollMin > 3) {
            scrollMin -= 3;
            scrollMin = 279 - scrollMin * itemBox.height;
            scrollY -= itemBox.height / 4;
        } else {
            scrollMin = 279;
        }

        // Any earlier selection is dropped because the grid now holds different items.
        selectedSlot = null;
        Inventory.layoutGrid(items, 34, scrollY);
    }

    @Override
    public void update() {
        // Exactly one input event is read per frame, and a fresh Pointer is built from it each
        // time.
        TouchEvent ev = game.getSettings().poll();
        Pointer pointer = new Pointer(ev.x, ev.y, ev.pressed);
        int dragY = ev.dragY;

        // While the overlay is running, all input is ignored and the frame only advances the
        // overlay.
        if (!sceneManager.getOverlay().isFinished()) {
            handleMenuPress();
            return;
        }

        // The shop button is checked first, so it wins over the map button and the back key.
        // Either one sets a leaving state and hides the overlay; after that handleMenuPress drives
        // the switch. The rest of this frame still runs, and it takes the equipment-view branch
        // because the state is no longer 2.
        if (CollisionChecker.collides(shopButton, pointer)) {
            profile.setViewedShop(true);
            state = 3;
            sceneManager.hideOverlay();
        } else if (sceneManager.consumeBackPressed() || CollisionChecker.collides(mapButton, pointer)) {
            profile.setViewedMap(true);
            state = 4;
            sceneManager.hideOverlay();
        }

        // -500 marks that no drag is in progress
        if (dragY == -500) {
            lastTouchY = dragY;
        }

        if (state == 2) {
            // A release inside the panel area, which begins at (30,279), selects the first grid
            // item whose box overlaps a 5 by 5 probe at the pointer and shows that item's label as
            // the title.
            if (!pointer.pressed && CollisionUtil.overlaps(30, 279, inventoryPanel.width, inventoryPanel.height, pointer.x, pointer.y, 5, 5)) {
                for (CatalogItem slot : items) {
                    if (CollisionUtil.overlaps(slot.gridX, slot.gridY, itemBox.width, itemBox.height, pointer.x, pointer.y, 5, 5)) {
                        selectedSlot = slot;
                        setTitle(slot.label);
                        break;
                    }
                }
            } else if (pointer.pressed && CollisionUtil.overlaps(30, 279, inventoryPanel.width, inventoryPanel.height, pointer.x, pointer.y, 5, 5)) {
                // On the first pressed frame after the sentinel, lastTouchY is seeded with the
                // current dragY, so the delta is zero and the grid does not jump.
                if (lastTouchY == -500.0f) {
                    lastTouchY = dragY;
                }

                // Drag scrolling is clamped to the range [scrollMin, 279]. Example: with scrollMin
                // 179, scrollY 200 and a delta of -30, the sum 170 falls below 179, so scrollY
                // snaps to 179 and the delta is zeroed. scrollY is an int, so the compound add
                // truncates any fractional delta.
                if (Math.abs(lastTouchY - dragY) != 0.0f) {
                    float delta = dragY - lastTouchY;
                    if (scrollY + delta < scrollMin) {
                        scrollY = scrollMin;
                        delta = 0.0f;
                    } else if (scrollY + delta > 279.0f) {
                        scrollY = 279;
                        delta = 0.0f;
                    }

                    scrollY += delta;
                    Inventory.layoutGrid(items, 34, scrollY);
                }

                // The current dragY is stored so the next frame scrolls only by the new movement.
                lastTouchY = dragY;
            }

            if (CollisionChecker.collides(selectButton, pointer)) {
                ShopCatalog catalog = game.getShopCatalog();
                // selectedIndex was set in the equipment view and chose the list shown, so each
                // cast matches that list: weapons for 0, shields for 1, rings for 2 and 3, potions
                // for 4 to 6.
                switch (selectedIndex) {
                    case 0:
                        player.weapon = (ShortSword) selectedSlot.product;
                        swordSlot.product = player.weapon;
                        swordSlot.label = catalog.describe(swordSlot.product);
                        break;

                    case 1:
                        player.shield = (Shield) selectedSlot.product;
                        shieldSlot.product = player.shield;
                        shieldSlot.label = catalog.describe(shieldSlot.product);
                        break;

                    case 2:
                        // The order matters. The old ring's bonus comes off, the new ring goes in,
                        // a copy of the same ring in the other slot is removed along with its
                        // bonus, and only then is the new ring's bonus applied, so it counts once.
                        if (player.ring1 != null) {
                            player.applyRingBonus(player.ring1, false);
                        }
                        player.ring1 = (HealthRing) selectedSlot.product;
                        ring1Slot.product = player.ring1;
                        ring1Slot.label = catalog.describe(ring1Slot.product);
                        unequipSlot(2);
                        player.applyRingBonus(player.ring1, true);
                        break;

                    case 3:
                        if (player.ring2 != null) {
                            player.applyRingBonus(player.ring2, false);
                        }
                        player.ring2 = (HealthRing) selectedSlot.product;
                        ring2Slot.product = player.ring2;
                        ring2Slot.label = catalog.describe(ring2Slot.product);
                        unequipSlot(3);
                        player.applyRingBonus(player.ring2, true);
                        break;

                    case 4:
                        // Potions need no bonus handling; unequipSlot clears the same potion
                        // instance from the other two potion slots.
                        player.potion1 = (HealthPotion) selectedSlot.product;
                        potion1Slot.product = player.potion1;
                        potion1Slot.label = catalog.describe(potion1Slot.product);
                        unequipSlot(4);
                        break;

                    case 5:
                        player.potion2 = (HealthPotion) selectedSlot.product;
                        potion2Slot.product = player.potion2;
                        potion2Slot.label = catalog.describe(potion2Slot.product);
                        unequipSlot(5);
                        break;

                    case 6:
                        player.potion3 = (HealthPotion) selectedSlot.product;
                        potion3Slot.product = player.potion3;
                        potion3Slot.label = catalog.describe(potion3Slot.product);
                        unequipSlot(6);
                        break;
                }

                // Both select and cancel return to the equipment view with nothing selected, and
                // replace and remove stay disabled until a slot is tapped again.
                replaceButton.disabled = true;
                removeButton.disabled = true;
                selectedSlot = null;
                state = 1;
            } else if (CollisionChecker.collides(cancelButton, pointer)) {
                replaceButton.disabled = true;
                removeButton.disabled = true;
                selectedSlot = null;
                state = 1;
            }

            // Select is enabled only once an item in the grid has been tapped.
            selectButton.disabled = (selectedSlot == null);
        } else {
            // A release over a slot selects it and records its index. A release anywhere else
            // leaves the previous selection in place, which lets the Replace and Remove buttons be
            // tapped without losing it.
            if (!pointer.pressed) {
                GlyphQuad slot = itemBox;
                if (CollisionUtil.overlaps(swordSlot.gridX, swordSlot.gridY, slot.width, slot.height, pointer.x, pointer.y, 5, 5)) {
                    selectedSlot = swordSlot;
                    setTitle(selectedSlot.label);
                    selectedIndex = 0;
                } else if (CollisionUtil.overlaps(shieldSlot.gridX, shieldSlot.gridY, slot.width, slot.height, pointer.x, pointer.y, 5, 5)) {
                    selectedSlot = shieldSlot;
                    setTitle(selectedSlot.label);
                    selectedIndex = 1;
                } else if (CollisionUtil.overlaps(ring1Slot.gridX, ring1Slot.gridY, slot.width, slot.height, pointer.x, pointer.y, 5, 5)) {
                    selectedSlot = ring1Slot;
                    setTitle(selectedSlot.label);
                    selectedIndex = 2;
                } else if (CollisionUtil.overlaps(ring2Slot.gridX, ring2Slot.gridY, slot.width, slot.height, pointer.x, pointer.y, 5, 5)) {
                    selectedSlot = ring2Slot;
                    setTitle(selectedSlot.label);
                    selectedIndex = 3;
                } else if (CollisionUtil.overlaps(potion1Slot.gridX, potion1Slot.gridY, slot.width, slot.height, pointer.x, pointer.y, 5, 5)) {
                    selectedSlot = potion1Slot;
                    setTitle(selectedSlot.label);
                    selectedIndex = 4;
                } else if (CollisionUtil.overlaps(potion2Slot.gridX, potion2Slot.gridY, slot.width, slot.height, pointer.x, pointer.y, 5, 5)) {
                    selectedSlot = potion2Slot;
                    setTitle(selectedSlot.label);
                    selectedIndex = 5;
                } else if (CollisionUtil.overlaps(potion3Slot.gridX, potion3Slot.gridY, slot.width, slot.height, pointer.x, pointer.y, 5, 5)) {
                    selectedSlot = potion3Slot;
                    setTitle(selectedSlot.label);
                    selectedIndex = 6;
                }

                // Replace is enabled for any selected slot, even an empty one. Remove is disabled
                // for an empty slot and for weapons and shields (kinds 6 and 7), so only rings and
                // potions can be taken off.
                replaceButton.disabled = (selectedSlot == null);
                if (selectedSlot == null || selectedSlot.product == null) {
                    removeButton.disabled = true;
                } else {
                    removeButton.disabled = (selectedSlot.product.kind == 6 || selectedSlot.product.kind == 7);
                }

                if (CollisionChecker.collides(replaceButton, pointer)) {
                    // Both ring slots draw from the same ring list, and all three potion slots
                    // fall to the default potion list.
                    switch (selectedIndex) {
                        case 0:
                            items = itemList.getWeapons();
                            break;
                        case 1:
                            items = itemList.getShields();
                            break;
                        case 2:
                        case 3:
                            items = itemList.getRings();
                            break;
                        default:
                            items = itemList.getPotions();
                            break;
                    }

                    // layoutItems resets scrolling to the top. Select stays disabled until an item
                    // in the new grid is tapped.
                    layoutItems();
                    selectedSlot = null;
                    selectButton.disabled = true;
                    state = 2;
                } else if (CollisionChecker.collides(removeButton, pointer)) {
                    switch (selectedIndex) {
                        // A ring's bonus is removed before its field is cleared, because
                        // applyRingBonus needs the ring instance to undo it.
                        case 2:
                            player.applyRingBonus(player.ring1, false);
                            player.ring1 = null;
                            ring1Slot.label = "";
                            break;
                        case 3:
                            player.applyRingBonus(player.ring2, false);
                            player.ring2 = null;
                            ring2Slot.label = "";
                            break;
                        case 4:
                            player.potion1 = null;
                            potion1Slot.label = "";
                            break;
                        case 5:
                            player.potion2 = null;
                            potion2Slot.label = "";
                            break;
                        case 6:
                            player.potion3 = null;
                            potion3Slot.label = "";
                            break;
                    }

                    // The selected slot stays selected but now has no product, so on the next
                    // release the remove button turns disabled.
                    title = "";
                    selectedSlot.product = null;
                }
            }
        }

        // This runs after input handling, in every view, on each frame that is not spent on the
        // overlay.
        player.update();

        // Counts down to -30, then jumps back to 30. Values 30 to 1 show the buttons and 0 to -29
        // hide them, so an unvisited button is visible for about half of every 60-frame cycle.
        blinkTimer -= 1;
        if (blinkTimer <= -30) {
            blinkTimer = 30;
        }
        blinkTimer2 -= 1;
        if (blinkTimer2 <= -30) {
            blinkTimer2 = 30;
        }
    }

    @Override
    public void draw(GL10 gl10) {
        gl10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl10.glLoadIdentity();
        gl10.glScalef(width, height, 0.0f);
        renderer.begin();

        renderer.setOrigin(0, 0);
        // Tiles the background across the whole 480 by 800 layout. Example: a 64-wide tile gives 8
        // columns, starting at x 0, 64 and so on up to 448.
        for (int y = 0; y < 800; y += backgroundTexture.height) {
            for (int x = 0; x < 480; x += backgroundTexture.width) {
                renderer.drawImage(backgroundTexture, x, y);
            }
        }

        renderer.drawImage(inventoryBackground, 14, 58);

        // The selection view shows the scrollable inventory panel, and every other state shows the
        // equipment panel.
        if (state == 2) {
            renderer.drawImage(inventoryPanel, 26, 271);
        } else {
            renderer.drawImage(equipmentPanel, 14, 251);
        }

        renderer.drawImage(descriptionBox, 30, 600);

        if (state == 2) {
            // Clipping to clipRect hides the rows that scroll above or below the panel band.
            renderer.pushClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);

            // With no items of the slot's kind, the EMPTY text fills the grid area instead of any
            // boxes.
            if (items.isEmpty()) {
                textBounds.x = 34;
                textBounds.y = 279;
                textBounds.width = 412;
                textBounds.height = 309;
                textRenderer.drawText(1, 1, audio.getString("EMPTY"), 30, textBounds, 1, 1, 0.0f, null);
            } else {
                for (CatalogItem item : items) {
                    drawSlot(item, null);
                }
            }

            renderer.popClip();
        } else {
            drawSlot(swordSlot, audio.getString("SWORD"));
            drawSlot(ring1Slot, audio.getString("RING 1"));
            drawSlot(ring2Slot, audio.getString("RING 2"));
            drawSlot(shieldSlot, audio.getString("SHIELD"));
            drawSlot(potion1Slot, audio.getString("POTION 1"));
            drawSlot(potion2Slot, audio.getString("POTION 2"));
            drawSlot(potion3Slot, audio.getString("POTION 3"));
        }

        // The preview figure is drawn at (170,134) in back-to-front order: the half-transparent
        // shadow, then the weapon, then the body, then the shield. This puts the weapon behind the
        // body and the shield in front of it.
        ResourceIndex resources = game.getTextureRegistry();
        Player2 p = player;
        Entity shield = p.shield;
        Entity weapon = p.weapon;
        GlyphQuad playerImg = resources.getResource(p.getFrameDuration());

        renderer.setColor(255.0f, 255.0f, 255.0f, 0.5f);
        // The shadow is centred horizontally on the player image, and its middle sits on the
        // image's bottom edge.
        renderer.drawImage(shadowImage,
                170 + playerImg.width / 2 - shadowImage.width / 2,
                134 + playerImg.height - shadowImage.height / 2);

        // The weapon and shield are placed by their own frame offsets from the player's origin.
        // Both player.weapon and player.shield must be set, since they are read here and in the
        // stats line below.
        GlyphQuad weaponImg = resources.getResource(weapon.getFrameDuration());
        renderer.drawImage(weaponImg,
                170 + weapon.frameOffsetX,
                134 + weapon.frameOffsetY);

        GlyphQuad playerSprite = resources.getResource(p.getFrameDuration());
        renderer.drawImage(playerSprite, 170, 134);

        GlyphQuad shieldImg = resources.getResource(shield.getFrameDuration());
        renderer.drawImage(shieldImg,
                170 + shield.frameOffsetX,
                134 + shield.frameOffsetY);

        // The description box shows the title only while a slot or an item is selected.
        if (selectedSlot != null) {
            textBounds.x = 38;
            textBounds.y = 608;
            textBounds.width = 404;
            textBounds.height = 72;
            textRenderer.drawText(1, 1, title, textSize, textBounds, 0, 0, 0.0f, null);
        }

        // Shop and map buttons blink until they have been visited.
        if (profile.isViewedShop() || !profile.isViewedShop() && blinkTimer > 0) {
            renderer.drawImage(shopButton.texture, shopButton.x, shopButton.y);
        }
        if (profile.isViewedMap() || !profile.isViewedMap() && blinkTimer > 0) {
            renderer.drawImage(mapButton.texture, mapButton.x, mapButton.y);
        }

        // Each state draws its own button pair into the two shared positions set up in the
        // constructor.
        if (state == 2) {
            drawGreenButton(selectButton);
            drawBlueButton(cancelButton);
        } else {
            drawYellowButton(replaceButton);
            drawRedButton(removeButton);
        }

        // The stats line shows maxHp, the equipped weapon's value and the equipped shield's value,
        // each next to its icon at x 14, 114 and 214.
        renderer.drawImage(healthIcon, 14, 7);
        textBounds.x = 16;
        textBounds.y = 9;
        textBounds.width = 82;
        textBounds.height = 40;
        textRenderer.drawText(1, 1, String.valueOf(player.maxHp), 30, textBounds, 2, 1, 0.0f, null);

        renderer.drawImage(damageIcon, 114, 7);
        textBounds.x = 116;
        textBounds.y = 9;
        textBounds.width = 82;
        textBounds.height = 40;
        textRenderer.drawText(1, 1, String.valueOf(player.weapon.value), 30, textBounds, 2, 1, 0.0f, null);

        renderer.drawImage(armourIcon, 214, 7);
        textBounds.x = 216;
        textBounds.y = 9;
        textBounds.width = 82;
        textBounds.height = 40;
        textRenderer.drawText(1, 1, String.valueOf(player.shield.value), 30, textBounds, 2, 1, 0.0f, null);
    }

    @Override
    public void reset() {
        ShopCatalog catalog = game.getShopCatalog();
        // Setting state 0 while the overlay is shown makes update wait for the overlay to finish
        // before any input is accepted.
        sceneManager.showOverlay();
        state = 0;

        // Bonuses are recalculated before the slots are filled, so maxHp in the stats line matches
        // the gear that is loaded.
        player.recalculateBonuses();
        replaceButton.disabled = true;
        swordSlot.product = player.weapon;
        swordSlot.label = catalog.describe(swordSlot.product);
        shieldSlot.product = player.shield;
        shieldSlot.label = catalog.describe(shieldSlot.product);
        ring1Slot.product = player.ring1;
        ring1Slot.label = catalog.describe(ring1Slot.product);
        ring2Slot.product = player.ring2;
        ring2Slot.label = catalog.describe(ring2Slot.product);
        potion1Slot.product = player.potion1;
        potion1Slot.label = catalog.describe(potion1Slot.product);
        potion2Slot.product = player.potion2;
        potion2Slot.label = catalog.describe(potion2Slot.product);
        potion3Slot.product = player.potion3;
        potion3Slot.label = catalog.describe(potion3Slot.product);

        selectedSlot = null;
        replaceButton.disabled = true;
        removeButton.disabled = true;
        // Resetting lastTouchY to the sentinel means a drag left over from an earlier visit cannot
        // scroll the grid.
        lastTouchY = -500.0f;

        game.getSound().resumeMusic();
    }
}
