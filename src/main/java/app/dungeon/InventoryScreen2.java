/*
 * Runs the inventory and online lobby screen: it shows the hero's seven equipment slots and stats,
 * lets the player swap equipment from inventory lists, and starts online matchmaking. Each update
 * reads one touch event and acts on the integer state, and draw renders the panels chosen by that
 * same state. Two background threads write the volatile state: one refreshes the inventory,
 * profile and loadout, and one runs matchmaking. The refresh updates the inventory, player and XP
 * fields inside a lock on inventory, and draw holds the same lock. Scene changes happen only once
 * the overlay transition has finished. reset must run on entry; it fills the slots and starts the
 * refresh that moves state from 0 to 1 or 5.
 */
package app.dungeon;

import app.battle.CatalogItem;
import app.battle.Inventory;
import app.battle.Loadout;
import app.battle.ShopCatalog;
import app.engine.ResourceIndex;
import app.engine.ServiceLocator;
import app.game.sprites.Entity;
import app.game.sprites.HealthPotion;
import app.game.sprites.HealthRing;
import app.game.sprites.Player2;
import app.game.sprites.ShortSword;
import app.game.sprites.Shield;
import app.stats.GameSocket;
import game.collision.CollisionChecker;
import game.collision.CollisionUtil;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.w3c.dom.Element;

import app.input.TouchEvent;
import render.text.Canvas;
import render.text.FillRect;
import render.text.GlyphQuad;
import render.text.Rect;
import render.text.Tween;
import app.ui.Button;
import app.ui.Pointer;
import app.util.XmlUtil;

public class InventoryScreen2 extends BaseScreen {
    private final GlyphQuad inventoryBackground;
    private final GlyphQuad itemDescriptionBox;
    private final GlyphQuad shadow;

    private final GlyphQuad equipmentPanel;
    private final GlyphQuad smallInventoryPanel;

    private final GlyphQuad itemBox;
    private final GlyphQuad itemBoxSelected;

    private final GlyphQuad healthIcon;
    private final GlyphQuad damageIcon;
    private final GlyphQuad armourIcon;
    private final GlyphQuad levelIcon;
    private final GlyphQuad xpIcon;

    private final GlyphQuad betterIcon;
    private final GlyphQuad worseIcon;

    private final GlyphQuad[] throbbers;
    private final GlyphQuad connectingImage;
    private final GlyphQuad failedImage;
    private final GlyphQuad serverFullImage;
    private final GlyphQuad searchingImage;

    private final Button replaceButton;
    private final Button selectButton;
    private final Button removeButton;
    private final Button fightButton;
    private final Button cancelButton;
    private final Button retryButton;
    private final Button onlineCancelButton;
    private final Button okButton;
    private final Button shopButton;
    private final Button exitButton;

    private final Player2 player;

    private final CatalogItem swordSlot;
    private final CatalogItem shieldSlot;
    private final CatalogItem ring1Slot;
    private final CatalogItem ring2Slot;
    private final CatalogItem potion1Slot;
    private final CatalogItem potion2Slot;
    private final CatalogItem potion3Slot;

    private final Inventory inventory;

    /**
     * State codes shared by update, draw and the worker threads: 0 while the first refresh runs, 1
     * equipment view, 2 choosing a replacement, 3 leaving by the shop button, 4 leaving by exit or
     * back, 5 refresh failed, 6 connecting, 7 connection failed, 8 server full, 9 searching, 10
     * opponent found. It is volatile because the refresh and matchmaking threads write it while
     * the update thread reads it.
     */
    private volatile int state;

    /**
     * In state 1 this points at one of the seven equipment slots, and in state 2 at an entry of
     * the candidate list.
     */
    private CatalogItem selectedSlot;
    /**
     * Slot code for the selection: 0 sword, 1 shield, 2 and 3 rings, 4 to 6 potions. It is kept
     * through state 2 so the select button knows which equipment slot receives the chosen item.
     */
    private int selectedIndex;

    /**
     * Candidate items for state 2, taken from the inventory list that matches selectedIndex when
     * replace is pressed.
     */
    private List<CatalogItem> slots;

    /**
     * Last drag y seen while scrolling the list, or -500 when no drag is under way.
     */
    private float dragAnchorY;
    /**
     * listTop is the y of the first list row, kept between listBottom and 279; listBottom is the
     * lowest value listTop may scroll to.
     */
    private int listTop;
    private int listBottom;

    /**
     * Clip area of the scrolling list in real pixels, because the constructor multiplies the 480
     * by 800 layout units by the scale factors.
     */
    private final Rect clipRect;

    /**
     * throbberTimer counts updates down to the next throbber frame, and throbberFrame indexes
     * throbbers. blinkTimer drives the blinking shop button.
     */
    private int throbberTimer;
    private int throbberFrame;
    private int blinkTimer;

    /**
     * Filled share of the XP bar and its "current/next" text, written by the refresh thread under
     * the inventory lock and read by draw under the same lock.
     */
    private float xpFraction;
    private String xpText;

    /**
     * width and height are used as scale factors from the 480 by 800 layout to real pixels, as the
     * clip rectangle below shows. Button and slot positions are all in layout units.
     */
    public InventoryScreen2(ServiceLocator locator, Canvas renderer, float width, float height) {
        super(locator, renderer, width, height, true);

        inventoryBackground = textures.load("gfx/inventory_screen/inventory_background.png", true);
        itemDescriptionBox = textures.load("gfx/shop_screen/item_description_box.png", true);
        shadow = textures.load("gfx/dungeon/shadow.png", true);

        equipmentPanel = textures.load("gfx/inventory_screen/equipment_panel.png", true);
        smallInventoryPanel = textures.load("gfx/inventory_screen/small_inventory_panel.png", true);

        itemBox = textures.load("gfx/shop_screen/item_box.png", true);

        itemBoxSelected = textures.load("gfx/shop_screen/item_box_selected.png", true);

        healthIcon = textures.load("gfx/ui/health_icon.png", true);
        damageIcon = textures.load("gfx/ui/damage_icon.png", true);
        armourIcon = textures.load("gfx/ui/armour_icon.png", true);
        levelIcon = textures.load("gfx/ui/level_icon.png", true);
        xpIcon = textures.load("gfx/ui/xp_icon.png", true);

        betterIcon = textures.load("gfx/shop_screen/better.png", true);
        worseIcon = textures.load("gfx/shop_screen/worse.png", true);

        connectingImage = textures.load("gfx/online_screen/connecting.png", true);
        failedImage = textures.load("gfx/online_screen/failed.png", true);
        serverFullImage = textures.load("gfx/online_screen/server_full.png", true);
        searchingImage = textures.load("gfx/online_screen/searching_for_opponent.png", true);
        // Eight throbber frames, loaded from files numbered 0 to 7.
        throbbers = new GlyphQuad[8];
        for (int i = 0; i < throbbers.length; ++i) {
            throbbers[i] = textures.load("gfx/online_screen/large_progress_throbber0" + i + ".png", true);
        }

        replaceButton = new Button("gfx/inventory_screen/replace_button_small.png", textures);
        replaceButton.x = 20;
        replaceButton.y = 706;

        selectButton = new Button("gfx/inventory_screen/select_button.png", textures);
        selectButton.x = 15;
        selectButton.y = 706;

        removeButton = new Button("gfx/inventory_screen/remove_button_small.png", textures);
        removeButton.x = 180;
        removeButton.y = 706;

        fightButton = new Button("gfx/inventory_screen/fight_button.png", textures);
        fightButton.x = 340;
        fightButton.y = 706;

        cancelButton = new Button("gfx/online_screen/cancel_button.png", textures);
        cancelButton.x = 255;
        cancelButton.y = 706;

        retryButton = new Button("gfx/highscores_screen/retry_button.png", textures);
        retryButton.x = 135;
        retryButton.y = 353;

        onlineCancelButton = new Button("gfx/online_screen/cancel_button.png", locator.getTextureLoader());
        onlineCancelButton.x = 135;
        onlineCancelButton.y = 531;

        okButton = new Button("gfx/game_screen/ok_button.png", locator.getTextureLoader());
        okButton.x = 135;
        okButton.y = 480;

        shopButton = new Button("gfx/ui/shop_button.png", textures);
        shopButton.x = 371;
        shopButton.y = 7;

        exitButton = new Button("gfx/ui/exit_button.png", textures);
        exitButton.x = 422;
        exitButton.y = 7;

        player = locator.getBattleState().getLeftHero();

        // Positions of the equipment slots. Drawing and hit tests both add 51 to gridY, so the
        // boxes appear 51 units below these values.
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

        inventory = new Inventory(locator);

        // Example: with a height factor of 1.5 the list area starts at 388 pixels and is 316
        // pixels tall, which covers layout rows 259 to 470.
        clipRect = new Rect();
        clipRect.x = 0;
        clipRect.y = (int) (259 * height);
        clipRect.width = (int) (480 * width);
        clipRect.height = (int) (211 * height);
    }

    /**
     * state is set to 1 before the socket closes. The matchmaking thread only turns 6 or 9 into 7,
     * so a cancel leaves the screen in the equipment view and not on the failure message.
     */
    private void resetOnlineState() {
        GameSocket socket = game.getGameSocket();
        state = 1;

        socket.close();
    }

    @Override
    public void update() {
        TouchEvent ev = game.getSettings().poll();

        Pointer pointer = new Pointer(ev.x, ev.y, ev.pressed);

        // While the overlay transition runs, input is ignored and the tween is advanced. The scene
        // switch for states 3, 4 and 10 happens when the tween finishes.
        if (!sceneManager.getOverlay().isFinished()) {
            leaveOnlineIfNeeded();
            return;
        } else if (tutorial.visible) {
            tutorial.handle(pointer, sceneManager.consumeBackPressed());
            return;
        } else {
            // -500 marks that no drag is in progress
            if (ev.dragY == -500) {
                dragAnchorY = ev.dragY;
            }

            // The default branch handles states 0, 1, 3, 4 and 10. The slots can therefore be
            // picked before the first refresh finishes.
            switch (state) {
                default:
                    // Slot picks and button presses here act only when the pointer is not pressed.
                    if (!pointer.pressed) {
                        // Each slot is hit-tested at its drawn position (gridY + 51) with the size
                        // of the item box, and the pointer is passed as a 5 by 5 area. The first
                        // slot that matches wins.
                        if (CollisionUtil.overlaps(swordSlot.gridX, swordSlot.gridY + 51, itemBox.width, itemBox.height, pointer.x, pointer.y, 5, 5)) {
                            selectedSlot = swordSlot;
                            selectedIndex = 0;
                            setTitle(swordSlot.label);
                        } else if (CollisionUtil.overlaps(shieldSlot.gridX, shieldSlot.gridY + 51, itemBox.width, itemBox.height, pointer.x, pointer.y, 5, 5)) {
                            selectedSlot = shieldSlot;
                            selectedIndex = 1;
                            setTitle(shieldSlot.label);
                        } else if (CollisionUtil.overlaps(ring1Slot.gridX, ring1Slot.gridY + 51, itemBox.width, itemBox.height, pointer.x, pointer.y, 5, 5)) {
                            selectedSlot = ring1Slot;
                            selectedIndex = 2;
                            setTitle(ring1Slot.label);
                        } else if (CollisionUtil.overlaps(ring2Slot.gridX, ring2Slot.gridY + 51, itemBox.width, itemBox.height, pointer.x, pointer.y, 5, 5)) {
                            selectedSlot = ring2Slot;
                            selectedIndex = 3;
                            setTitle(ring2Slot.label);
                        } else if (CollisionUtil.overlaps(potion1Slot.gridX, potion1Slot.gridY + 51, itemBox.width, itemBox.height, pointer.x, pointer.y, 5, 5)) {
                            selectedSlot = potion1Slot;
                            selectedIndex = 4;
                            setTitle(potion1Slot.label);
                        } else if (CollisionUtil.overlaps(potion2Slot.gridX, potion2Slot.gridY + 51, itemBox.width, itemBox.height, pointer.x, pointer.y, 5, 5)) {
                            selectedSlot = potion2Slot;
                            selectedIndex = 5;
                            setTitle(potion2Slot.label);
                        } else if (CollisionUtil.overlaps(potion3Slot.gridX, potion3Slot.gridY + 51, itemBox.width, itemBox.height, pointer.x, pointer.y, 5, 5)) {
                            selectedSlot = potion3Slot;
                            selectedIndex = 6;
                            setTitle(potion3Slot.label);
                        }

                        replaceButton.disabled = selectedSlot == null;

                        // Sword (6) and shield (7) can be replaced but not removed
                        if (selectedSlot != null && selectedSlot.product != null) {
                            removeButton.disabled = selectedSlot.product.kind == 6 || selectedSlot.product.kind == 7;
                        } else {
                            removeButton.disabled = true;
                        }

                        // selectedIndex chooses the candidate list: 0 weapons, 1 shields, 2 or 3
                        // rings, and any other value potions. layoutSlots lays the list out and
                        // clears selectedSlot, so the select button starts disabled until an item
                        // is picked.
                        if (CollisionChecker.collides(replaceButton, pointer)) {
                            if (selectedIndex == 0) {
                                this.slots = inventory.getWeapons();
                            } else if (selectedIndex == 1) {
                                this.slots = inventory.getShields();
                            } else if (selectedIndex == 2 || selectedIndex == 3) {
                                this.slots = inventory.getRings();
                            } else {
                                this.slots = inventory.getPotions();
                            }
                            layoutSlots();

                            selectedSlot = null;
                            selectButton.disabled = true;

                            state = 2;
                        } else if (CollisionChecker.collides(removeButton, pointer)) {
                            switch (selectedIndex) {
                                case 2:
                                    player.ring1 = null;
                                    break;
                                case 3:
                                    player.ring2 = null;
                                    break;
                                case 4:
                                    player.potion1 = null;
                                    break;
                                case 5:
                                    player.potion2 = null;
                                    break;
                                case 6:
                                    player.potion3 = null;
                                    break;
                            }

                            // The loadout is sent from the player fields just cleared, so the
                            // server receives the slot as empty. The slot box is cleared after
                            // that.
                            saveEquipment();

                            selectedSlot.product = null;
                        } else if (CollisionChecker.collides(fightButton, pointer)) {
                            // state is set to 6 before the thread starts, because the thread's
                            // failure checks only overwrite state while it is still 6.
                            state = 6;
                            startMatchmaking();
                        } else if (CollisionChecker.collides(shopButton, pointer)) {
                            profile.setViewedOnlineShop(true);

                            state = 3;
                            sceneManager.hideOverlay();
                        } else if (sceneManager.consumeBackPressed() || CollisionChecker.collides(exitButton, pointer)) {
                            state = 4;
                            sceneManager.hideOverlay();
                        }
                    }
                    break;
                case 2:
                    if (!pointer.pressed) {
                        // Picks and scrolling only count inside the small inventory panel at (30,
                        // 330). List items scrolled outside that area cannot be picked.
                        if (CollisionUtil.overlaps(30, 279 + 51, smallInventoryPanel.width, smallInventoryPanel.height, pointer.x, pointer.y, 5, 5)) {
                            for (CatalogItem item : this.slots) {
                                if (CollisionUtil.overlaps(item.gridX, item.gridY + 51, itemBox.width, itemBox.height, pointer.x, pointer.y, 5, 5)) {
                                    selectedSlot = item;
                                    setTitle(item.label);

                                    break;
                                }
                            }
                        }
                    } else {
                        // Dragging scrolls the item list between listBottom and 279
                        if (CollisionUtil.overlaps(30, 279 + 51, smallInventoryPanel.width, smallInventoryPanel.height, pointer.x, pointer.y, 5, 5)) {
                            // Example: listTop 279, listBottom 150, anchor 300 and dragY 260 give
                            // move -40, so listTop becomes 239 and the grid is laid out again from
                            // there. A move below listBottom or above 279 snaps listTop to that
                            // limit.
                            int dy = ev.dragY;
                            if (dragAnchorY == -500) {
                                dragAnchorY = dy;
                            }
                            if (Math.abs(dragAnchorY - dy) != 0) {
                                int move = (int) (dy - dragAnchorY);
                                if (listTop + move < listBottom) {
                                    move = 0;
                                    listTop = listBottom;
                                } else if (listTop + move > 279) {
                                    move = 0;
                                    listTop = 279;
                                }
                                listTop += move;
                                Inventory.layoutGrid(this.slots, 34, listTop);
                            }

                            // The anchor follows each drag sample, so every move is the distance
                            // since the previous update.
                            dragAnchorY = dy;
                        }
                    }

                    // The chosen product is cast to the type of the target slot, stored on the
                    // player, and copied into the slot box with its catalog label. For rings and
                    // potions, unequipConflicting then clears any other slot that now holds the
                    // same object.
                    if (CollisionChecker.collides(selectButton, pointer)) {
                        final ShopCatalog catalog = game.getShopCatalog();

                        switch (selectedIndex) {
                            case 0:
                                player.weapon = (ShortSword) selectedSlot.product;
                                swordSlot.product = player.weapon;
                                swordSlot.label = catalog.describe(player.weapon);
                                break;
                            case 1:
                                player.shield = (Shield) selectedSlot.product;
                                shieldSlot.product = player.shield;
                                shieldSlot.label = catalog.describe(player.shield);
                                break;
                            case 2:
                                player.ring1 = (HealthRing) selectedSlot.product;
                                ring1Slot.product = player.ring1;
                                ring1Slot.label = catalog.describe(player.ring1);

                                unequipConflicting(2);
                                break;
                            case 3:
                                player.ring2 = (HealthRing) selectedSlot.product;
                                ring2Slot.product = player.ring2;
                                ring2Slot.label = catalog.describe(player.ring2);

                                unequipConflicting(3);
                                break;
                            case 4:
                                player.potion1 = (HealthPotion) selectedSlot.product;
                                potion1Slot.product = player.potion1;
                                potion1Slot.label = catalog.describe(player.potion1);

                                unequipConflicting(4);
                                break;
                            case 5:
                                player.potion2 = (HealthPotion) selectedSlot.product;
                                potion2Slot.product = player.potion2;
                                potion2Slot.label = catalog.describe(player.potion2);

                                unequipConflicting(5);
                                break;
                            case 6:
                                player.potion3 = (HealthPotion) selectedSlot.product;
                                potion3Slot.product = player.potion3;
                                potion3Slot.label = catalog.describe(player.potion3);

                                unequipConflicting(6);
                                break;
                        }

                        replaceButton.disabled = true;
                        removeButton.disabled = true;

                        selectedSlot = null;

                        state = 1;

                        // The new loadout is saved in the background after the screen returns to
                        // state 1.
                        saveEquipment();
                    } else if (CollisionChecker.collides(cancelButton, pointer)) {
                        replaceButton.disabled = true;
                        removeButton.disabled = true;

                        selectedSlot = null;

                        state = 1;
                    }
                    // Select stays disabled until a list item has been picked.
                    selectButton.disabled = selectedSlot == null;
                    break;
                case 5:
                    // In state 5 only retry, shop, exit and back respond. Retry starts a new
                    // refresh, which sets state to 1 or 5 when it ends.
                    if (CollisionChecker.collides(retryButton, pointer)) {
                        refreshPlayerStats();
                    } else if (CollisionChecker.collides(shopButton, pointer)) {
                        profile.setViewedOnlineShop(true);

                        state = 3;
                        sceneManager.hideOverlay();
                    } else if (sceneManager.consumeBackPressed() || CollisionChecker.collides(exitButton, pointer)) {
                        state = 4;
                        sceneManager.hideOverlay();
                    }
                    break;
                case 6:
                case 9:
                    // The timer falls one step each update. When it drops below 0 the frame
                    // advances and the timer goes back to 4, so each of the 8 frames shows for 5
                    // updates and the full cycle takes 40. On the update that advances the frame,
                    // the cancel check is not reached.
                    --throbberTimer;
                    if (throbberTimer < 0) {
                        ++throbberFrame;
                        if (throbberFrame >= throbbers.length) {
                            throbberFrame = 0;
                        }
                        throbberTimer = 4;
                        break;
                    }

                    if (sceneManager.consumeBackPressed() || CollisionChecker.collides(onlineCancelButton, pointer)) {
                        resetOnlineState();
                    }
                    break;
                case 7:
                case 8:
                    // Both error messages return to the equipment view.
                    if (sceneManager.consumeBackPressed() || CollisionChecker.collides(okButton, pointer)) {
                        state = 1;
                    }
                    break;
            }
        }

        // Because of the early returns above, the hero animation and the blink timer only advance
        // when no transition or tutorial dialog is active.
        player.update();

        // 60-update cycle. After each reset to 30 the value runs down to -29. Until viewed, the shop
        // button is drawn only while it is above 0, half of the time.
        --blinkTimer;

        if (blinkTimer <= -30) {
            blinkTimer = 30;
        }
    }

    // Clears any other slot that holds the item just equipped in the given slot
    private void unequipConflicting(int selectedIndex) {
        // Items are compared by reference. Example: potion A sits in potion slot 1 and the player
        // chooses A for potion slot 3. Case 6 then finds potion1Slot.product ==
        // potion3Slot.product and clears slot 1 on both the slot box and the player.
        switch (selectedIndex) {
            case 2:
                if (ring2Slot.product == ring1Slot.product) {
                    ring2Slot.product = null;
                    player.ring2 = null;
                }
                break;
            case 3:
                if (ring1Slot.product == ring2Slot.product) {
                    ring1Slot.product = null;
                    player.ring1 = null;
                }
                break;
            case 4:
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

    @Override
    public void draw(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        gl.glLoadIdentity();
        // All drawing uses the 480 by 800 layout coordinates, and this scale maps them to the
        // screen.
        gl.glScalef(width, height, 0);

        renderer.begin();

        renderer.translate(0, 0);

        // The background texture is tiled to fill the 480 by 800 layout.
        for (int y = 0; y < 800; y += backgroundTexture.height) {
            for (int x = 0; x < 480; x += backgroundTexture.width) {
                renderer.draw(backgroundTexture, x, y);
            }
        }

        renderer.draw(inventoryBackground, 14, 109);

        // State 2 shows the small list panel, and states 1, 3 and 4 show the equipment panel.
        // State 0 shows neither panel, but the slots are still drawn through the default case
        // below.
        if (state == 2) {
            renderer.draw(smallInventoryPanel, 26, 322);
        } else if (state == 1 || state == 4 || state == 3) {
            renderer.draw(equipmentPanel, 14, 302);
        }
        if (state == 2 || state == 1 || state == 4 || state == 3) {
            renderer.draw(itemDescriptionBox, 30, 600);
        }

        // The refresh thread replaces the inventory, player equipment and XP text under this same
        // lock. Holding it for the whole frame keeps draw from seeing half of a refresh.
        synchronized (inventory) {
            switch (state) {
                default:
                    drawSlot(swordSlot, audio.translate("SWORD"));
                    drawSlot(ring1Slot, audio.translate("RING 1"));
                    drawSlot(ring2Slot, audio.translate("RING 2"));
                    drawSlot(shieldSlot, audio.translate("SHIELD"));
                    drawSlot(potion1Slot, audio.translate("POTION 1"));
                    drawSlot(potion2Slot, audio.translate("POTION 2"));
                    drawSlot(potion3Slot, audio.translate("POTION 3"));

                    drawYellowSmallButton(replaceButton);
                    drawRedSmallButton(removeButton);
                    drawPurpleSmallButton(fightButton);
                    break;
                case 2:
                    // The list is clipped to clipRect, so rows scrolled past the panel are cut
                    // off.
                    renderer.clip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);

                    for (CatalogItem slot : this.slots) {
                        drawSlot(slot, null);

                        // Compare swords (6) and shields (7) with the equipped one
                        if (slot.product.kind == 6 || slot.product.kind == 7) {
                            // Example: a listed sword of value 12 against an equipped sword of
                            // value 10 shows the better icon at gridX + 74, gridY + 117. Equal
                            // values show no icon.
                            int slotVal = slot.product.value;
                            int equipped = slot.product.kind == 6 ? player.weapon.value : player.shield.value;
                            if (slotVal > equipped) {
                                renderer.draw(betterIcon, slot.gridX + 74, slot.gridY + 117);
                            } else if (slotVal < equipped) {
                                renderer.draw(worseIcon, slot.gridX + 74, slot.gridY + 117);
                            }
                        }
                    }
                    renderer.end();

                    drawGreenButton(selectButton);
                    drawBlueButton(cancelButton);
                    break;
                case 7:
                    renderer.draw(failedImage, 73, 271);

                    drawBlueButton(okButton);
                    break;
                case 8:
                    renderer.draw(serverFullImage, 86, 351);

                    drawBlueButton(okButton);
                    break;
                case 9:
                case 10:
                    renderer.draw(searchingImage, 44, 266);
                    renderer.draw(throbbers[throbberFrame], 205, 441);

                    drawPurpleButton(onlineCancelButton);
                    break;
                case 5:
                    drawBlueButton(retryButton);
                    break;
                case 6:
                    renderer.draw(connectingImage, 73, 351);
                    renderer.draw(throbbers[throbberFrame], 205, 441);

                    drawPurpleButton(onlineCancelButton);
                    break;
            }

            // The hero is drawn in layers: a half-transparent shadow centred under the body, then
            // the weapon behind it, the body, and the shield in front. Weapon and shield frames
            // are moved by their own frame offsets.
            ResourceIndex index = game.getTextureRegistry();

            Entity shield = player.shield;
            Entity weapon = player.weapon;

            GlyphQuad playerTexture = index.getResource(player.getFrameDuration());

            renderer.setColor(255, 255, 255, 0.5f);
            renderer.draw(shadow, 170 + playerTexture.width / 2 - shadow.width / 2, 85 + playerTexture.height + 49 - shadow.height / 2 + 51);

            GlyphQuad swordTexture = index.getResource(weapon.getFrameDuration());
            renderer.draw(swordTexture, 170 + weapon.frameOffsetX, 85 + 49 + weapon.frameOffsetY + 51);

            playerTexture = index.getResource(player.getFrameDuration());
            renderer.draw(playerTexture, 170, 85 + 100);

            GlyphQuad shieldTexture = index.getResource(shield.getFrameDuration());
            renderer.draw(shieldTexture, 170 + shield.frameOffsetX, 85 + 49 + shield.frameOffsetY + 51);

            // The title set by setTitle is shown in the description box only while a slot or list
            // item is selected in state 1 or 2.
            if ((state == 1 || state == 2) && selectedSlot != null) {
                textBounds.x = 38;
                textBounds.y = 608;
                textBounds.width = 404;
                textBounds.height = 72;

                textRenderer.drawText(1, 1, title, textSize, textBounds, 0, 0, 0, null);
            }

            // The shop button blinks with blinkTimer until the online shop has been viewed.
            if (profile.isViewedOnlineShop() || (!profile.isViewedOnlineShop() && blinkTimer > 0)) {
                // This is the same as "viewed or blinkTimer > 0". With the 60-update cycle, the
                // button shows for 30 updates out of every 60 until the shop has been viewed.
                renderer.draw(shopButton.texture, shopButton.x, shopButton.y);
            }
            renderer.draw(exitButton.texture, exitButton.x, exitButton.y);

            renderer.draw(healthIcon, 14, 7);

            textBounds.x = 16;
            textBounds.y = 9;
            textBounds.width = 82;
            textBounds.height = 40;

            // Values of 100 or more switch to size 20 so that three digits fit the 82-wide box.
            textRenderer.drawText(1, 1, String.valueOf(player.maxHp), player.maxHp >= 100 ? 20 : 30, textBounds, 2, 1, 0, null);

            renderer.draw(damageIcon, 114, 7);

            textBounds.x = 116;
            textBounds.y = 9;
            textBounds.width = 82;
            textBounds.height = 40;

            textRenderer.drawText(1, 1, String.valueOf(player.weapon.value), 30, textBounds, 2, 1, 0, null);

            renderer.draw(armourIcon, 214, 7);

            textBounds.x = 216;
            textBounds.y = 9;
            textBounds.width = 82;
            textBounds.height = 40;

            textRenderer.drawText(1, 1, String.valueOf(player.shield.value), 30, textBounds, 2, 1, 0, null);

            renderer.draw(levelIcon, 14, 58);

            textBounds.x = 16;
            textBounds.y = 60;
            textBounds.width = 82;
            textBounds.height = 40;

            // After a refresh maxHp is level * 10 + 10, so this size switch on maxHp happens from
            // level 9 on.
            textRenderer.drawText(1, 1, String.valueOf(profile.getOnlineLevel()), player.maxHp >= 100 ? 20 : 30, textBounds, 2, 1, 0, null);

            // The purple bar behind the XP icon is filled to xpFraction of the icon width.
            // Example: 150 of 200 XP fills three quarters.
            FillRect.fill(114, 58, (int)(xpIcon.width * xpFraction), levelIcon.height, 220, 0, 220, 1, renderer);

            renderer.draw(xpIcon, 114, 58);

            textBounds.x = 116;
            textBounds.y = 60;
            textBounds.width = 182;
            textBounds.height = 40;

            textRenderer.drawText(1, 1, xpText, 30, textBounds, 2, 1, 0, null);
        }
    }

    /**
     * The selected slot gets the highlighted box. The product icon is centred in the box: with a
     * box 100 wide and an icon 60 wide, the icon sits 20 in from the box edge. A label, when
     * given, is drawn in a 30-high band just under the box; list entries pass null and get no
     * label.
     */
    private void drawSlot(CatalogItem slot, String label) {
        if (selectedSlot != null) {
            renderer.draw(slot == selectedSlot ? itemBoxSelected : itemBox, slot.gridX, slot.gridY + 51);
        } else {
            renderer.draw(itemBox, slot.gridX, slot.gridY + 51);
        }
        if (slot.product != null) {
            GlyphQuad current = game.getTextureRegistry().getResource(slot.product.getFrameDuration());
            renderer.draw(current, slot.gridX + itemBox.width / 2 - current.width / 2, slot.gridY + itemBox.height / 2 - current.height / 2 + 51);
        }

        if (label != null) {
            textBounds.x = slot.gridX;
            textBounds.y = slot.gridY + itemBox.height - 3 + 51;
            textBounds.width = itemBox.width;
            textBounds.height = 30;

            textRenderer.drawText(1, 1, label, 20, textBounds, 1, 1, 0, null);
        }
    }

    /**
     * This also plays the entry transition started by reset. Only states 3, 4 and 10 lead to
     * another scene once the tween finishes; any other state simply stays on this screen.
     */
    private void leaveOnlineIfNeeded() {
        Tween transition = sceneManager.getOverlay();

        transition.advance();

        if (transition.isFinished()) {
            if (state == 3) {
                sceneManager.setScene(10);
            } else if (state == 4) {
                sceneManager.setScene(11);
            } else if (state == 10) {
                sceneManager.setScene(8);
            }
        }
    }

    private void startMatchmaking() {
        new Thread() {
            @Override
            public void run() {
                // The socket is closed before connecting, so each search starts from a new
                // connection.
                GameSocket socket = game.getGameSocket();
                socket.close();
                socket.connect();

                if (!socket.isConnected()) {
                    // Here state is still the field. The local declared below hides it, so later
                    // writes name InventoryScreen2.this.state. A cancel has already set state 1.
                    if (state == 6) state = 7;
                    return;
                }

                // A reply code of 3 from this request is shown as the server-full message and
                // closes the socket.
                int state = socket.requestCount(profile.getPlayerName(), profile.getPlayerId());
                if (!socket.isConnected()) {
                    if (InventoryScreen2.this.state == 6) InventoryScreen2.this.state = 7;
                    return;
                }

                if (state == 3) {
                    InventoryScreen2.this.state = 8;
                    socket.close();
                    return;
                }

                if (!socket.isConnected()) {
                    if (InventoryScreen2.this.state == 6) InventoryScreen2.this.state = 7;
                    return;
                }

                // Searching: the update thread now runs the throbber and listens for cancel in
                // state 9.
                InventoryScreen2.this.state = 9;

                boolean matched = false;
                // The loop ends when a code-4 reply arrives, a null reply is read, or the socket
                // disconnects, for example after a cancel closes it.
                while (!matched && socket.isConnected()) {
                    String read = socket.readReply();
                    // A null reply ends the search; the check below shows a lost connection.
                    if (read == null) {
                        break;
                    }

                    // Replies are colon-separated. For code 4, token 1 is the match seed, token 11
                    // is the opponent name, and the whole token array is passed on for the
                    // opponent's setup.
                    String[] tokens = read.split(":");

                    try {
                        int response = Integer.parseInt(tokens[0]);

                        game.getLogger().info("Got back " + read);

                        switch (response) {
                            case 4:
                                sceneManager.setMatchSeed(Long.parseLong(tokens[1]));
                                sceneManager.setOpponentName(tokens[11]);
                                game.getBattleState().applyPlayerSetup(tokens, true);

                                matched = true;
                                break;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }

                // After a cancel, state is already 1 and not 9, so it is left alone.
                if (!socket.isConnected()) {
                    if (InventoryScreen2.this.state == 9) {
                        InventoryScreen2.this.state = 7;
                    }
                    return;
                }

                // Hiding the overlay starts the transition. When it ends, leaveOnlineIfNeeded sees
                // state 10 and switches to scene 8.
                sceneManager.hideOverlay();

                InventoryScreen2.this.state = 10;
            }
        }.start();
    }

    /**
     * Opens the "REFRESHING..." dialog, which blocks input in update, and clears the selection. A
     * worker thread then reloads the data. On success it ends in state 1, and on any exception in
     * state 5 with a failure message.
     */
    private void refreshPlayerStats() {
        tutorial.open(audio.translate("REFRESHING..."));

        selectedSlot = null;

        new Thread() {
            @Override
            public void run() {
                try {
                    int level;

                    // Both requests run before the lock is taken, so draw is not held up by
                    // network time.
                    Element itemsElement = game.getCamera().getItems(profile.getPlayerId());
                    Element statsElement = game.getCamera().getProfile(profile.getPlayerId());

                    Loadout loadout = new Loadout(statsElement);

                    synchronized (inventory) {
                        inventory.load(itemsElement);

                        level = XmlUtil.getInt("level", statsElement);

                        int levelXP = XmlUtil.getInt("current_xp", statsElement);
                        int levelXPRequired = XmlUtil.getInt("next_xp", statsElement);

                        // Assigning the int to the float before dividing avoids integer division.
                        // Example: 150 / 200 gives 0.75 here, where int division would give 0.
                        xpFraction = levelXP;
                        xpFraction /= levelXPRequired;

                        xpText = levelXP + "/" + levelXPRequired;

                        // Example: level 3 gives 40 maximum HP.
                        player.maxHp = level * 10 + 10;

                        player.weapon = (ShortSword) inventory.findItem(loadout.weaponId);
                        player.shield = (Shield) inventory.findItem(loadout.shieldId);
                        player.ring1 = (HealthRing) inventory.findItem(loadout.ring1Id);
                        player.ring2 = (HealthRing) inventory.findItem(loadout.ring2Id);
                        player.potion1 = (HealthPotion) inventory.findItem(loadout.potion1Id);
                        player.potion2 = (HealthPotion) inventory.findItem(loadout.potion2Id);
                        player.potion3 = (HealthPotion) inventory.findItem(loadout.potion3Id);

                        // If the saved loadout names no weapon or no shield found in the
                        // inventory, default equipment is created, so draw always has a weapon and
                        // a shield to show.
                        if (player.weapon == null || player.shield == null) {
                            player.createDefaultEquipment();
                        }

                        syncSlotsFromPlayer();

                    }

                    // A level higher than the one stored in the profile is saved and announced.
                    // Otherwise the refreshing dialog is closed.
                    if (profile.getOnlineLevel() < level) {
                        profile.setOnlineLevel(level);

                        tutorial.display(audio.translate("HP INCREASE!"));
                    } else {
                        tutorial.visible = false;
                    }

                    state = 1;

                } catch (Exception e) {
                    state = 5;

                    tutorial.display(audio.translate("FAILED TO UPDATE"));
                }
            }
        }.start();
    }

    // Lays the list out four per row and sets how far it may scroll up
    private void layoutSlots() {
        listTop = 279;
        listBottom = slots.size() / 4;
        listBottom += slots.size() % 4 != 0 ? 1 : 0;

        if (listBottom > 3) {
            listBottom -= 3;
            listBottom = 279 - listBottom * itemBox.height;
            listTop -= itemBox.height / 4;
        } else {
            listBottom = 279;
        }

        selectedSlot = null;

        Inventory.layoutGrid(this.slots, 34, listTop);
    }

    /**
     * Copies the player's seven equipment references into the slot boxes and refreshes their
     * catalog labels. refreshPlayerStats calls it while holding the inventory lock.
     */
    private void syncSlotsFromPlayer() {
        ShopCatalog catalog = game.getShopCatalog();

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
    }

    /**
     * Sends the player's whole current loadout in the background. On failure a message is shown,
     * and the local equipment stays as changed.
     */
    private void saveEquipment() {
        new Thread() {
            @Override
            public void run() {
                try {
                    game.getCamera().updateLoadout(profile.getPlayerId(), player);
                } catch (Exception ignored) {
                    tutorial.display(audio.translate("FAILED TO UPDATE"));
                }
            }
        }.start();
    }

    /**
     * Called on entry. It starts the overlay transition, puts the screen in state 0 with nothing
     * selected, fills the slots from the player and resets the drag anchor. It then starts the
     * refresh that moves state to 1 or 5.
     */
    @Override
    public void reset() {
        sceneManager.showOverlay();

        state = 0;

        player.recalculateBonuses();

        replaceButton.disabled = true;

        syncSlotsFromPlayer();

        selectedSlot = null;
        replaceButton.disabled = true;
        removeButton.disabled = true;
        dragAnchorY = -500;

        game.getSound().resumeMusic();

        refreshPlayerStats();
    }
}
