/*
 * Runs a shop in which the player buys catalog items for battle points, sells owned items back, or
 * picks a pass item whose purchase is handed to the app's message handler, while the hero is drawn
 * in the current equipment next to a shopkeeper. reset() sets up buy mode on the weapon list and
 * starts refreshShop(), whose background thread loads the shop, inventory, loadout and point
 * balance through GameApi, then sets state to 1, or to 4 on failure so that a retry button is
 * offered. update() reads one touch per frame to switch modes and tabs, select and scroll items,
 * and start transactions. Each transaction runs on its own thread and reports back through the
 * tutorial dialog, and draw() renders from the same fields. The refresh thread and the item-grid
 * drawing share the shopData lock.
 */
package app.dungeon;

import android.os.Message;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.w3c.dom.Element;

import app.battle.CatalogItem;
import app.battle.Inventory;
import app.battle.Loadout;
import app.battle.ShopLayout;
import app.context.AppGlobals;
import app.engine.ResourceIndex;
import app.engine.ServiceLocator;
import app.game.sprites.Entity;
import app.game.sprites.HealthPotion;
import app.game.sprites.HealthRing;
import app.game.sprites.Player2;
import app.game.sprites.PurpleSnakeEntity;
import app.game.sprites.Shield;
import app.game.sprites.ShortSword;
import app.input.TouchEvent;
import app.stats.GameApi;
import app.ui.Button;
import app.ui.Pointer;
import game.collision.CollisionChecker;
import game.collision.CollisionUtil;
import render.text.Canvas;
import render.text.GlyphQuad;
import render.text.Rect;
import render.text.Tween;

public class ShopScreen extends BaseScreen {
    private final GlyphQuad backgroundImage;
    private final GlyphQuad descriptionBox;
    private final GlyphQuad battlePointsIcon;
    private final GlyphQuad shadowImage;
    private final GlyphQuad itemPanel;
    private final GlyphQuad itemBox;
    private final GlyphQuad itemBoxSelected;
    private final GlyphQuad counterImage;
    private final GlyphQuad buySellButtonImage;
    private final GlyphQuad buySellButtonDisabledImage;

    private final GlyphQuad betterImage;
    private final GlyphQuad worseImage;


    private final Button weaponsTab;
    private final Button shieldsTab;
    private final Button specialTab;
    private final Button battlePointsTab;
    private final Button onlineBuyButton;
    private final Button retryButton;

    private final Button buyingButton;
    private final Button sellingButton;
    private final Button moreBattlePointsButton;
    private final Button inventoryButton;

    private final Player2 playerData;
    private final Entity shopKeeper;

    private final Inventory inventory;

    private final Rect viewport;

    private final ShopLayout shopData;

    /**
     * Screen state: 0 after reset, 1 once a refresh or transaction succeeds, 4 after a failed
     * refresh (retry button shown), and 2 or 3 while the closing overlay runs, picking scene 1 or
     * scene 9 in leaveIfDone.
     */
    private int state;
    /**
     * Selected tab: 0 weapons, 1 shields, 2 the third list, and 3 the battle-point list used only
     * in mode 2; draw() also uses it to pick the item panel tint.
     */
    private int tab;
    /**
     * 0 buys from the shop, 1 sells from the inventory, 2 lists pass items from the shop; decides
     * what the yellow button does and how the price is shown.
     */
    private int mode;

    /**
     * Counts down once per frame and wraps from -30 back to 30, so it is positive for half of each
     * 60-frame cycle; draw() uses that half to blink the inventory button.
     */
    private int blinkTimer;

    private List<CatalogItem> items;
    private CatalogItem selectedItem;
    /**
     * Position of selectedItem within items, used by draw() to pick the highlighted box; only
     * meaningful while selectedItem is non-null.
     */
    private int selectedIndex;
    /**
     * Pointer y seen on the previous drag frame, or -500 as the marker for no drag in progress.
     */
    private float dragStartY;
    /**
     * Top y of the item grid, kept between scrollMin and 279 (the panel's top edge); lowering it
     * moves the grid up.
     */
    private int scrollY;
    /**
     * Lowest value scrollY may take; equals 279 when every row fits and there is nothing to
     * scroll.
     */
    private int scrollMin;

    /**
     * Balance last fetched from the server; written by background threads, shown at the top left
     * and compared against prices to enable buying.
     */
    private int battlePoints;

    /**
     * Loads every texture and places the buttons at fixed coordinates in the 480-by-800 layout;
     * lists, mode and state are set later by reset().
     */
    public ShopScreen(ServiceLocator locator, Canvas canvas, float scaleX, float scaleY) {
        super(locator, canvas, scaleX, scaleY, true);

        backgroundImage = textures.load("gfx/shop_screen/shop_background.png", true);
        descriptionBox = textures.load("gfx/shop_screen/item_description_box.png", true);
        battlePointsIcon = textures.load("gfx/shop_screen/battle_points_icon.png", true);
        shadowImage = textures.load("gfx/dungeon/shadow.png", true);
        itemPanel = textures.load("gfx/shop_screen/item_panel.png", true);
        itemBox = textures.load("gfx/shop_screen/item_box.png", true);
        itemBoxSelected = textures.load("gfx/shop_screen/item_box_selected.png", true);
        counterImage = textures.load("gfx/shop_screen/counter.png", true);
        buySellButtonImage = textures.load("gfx/shop_screen/buy_sell_button.png", true);
        buySellButtonDisabledImage = textures.load("gfx/shop_screen/buy_sell_button_disabled.png", true);
        betterImage = textures.load("gfx/shop_screen/better.png", true);
        worseImage = textures.load("gfx/shop_screen/worse.png", true);

        weaponsTab = new Button("gfx/shop_screen/weapons_tab.png", textures);
        weaponsTab.x = 30;
        weaponsTab.y = 228;
        shieldsTab = new Button("gfx/shop_screen/shields_tab.png", textures);
        shieldsTab.x = 170;
        shieldsTab.y = 228;
        specialTab = new Button("gfx/shop_screen/special_tab.png", textures);
        specialTab.x = 310;
        specialTab.y = 228;
        battlePointsTab = new Button("gfx/shop_screen/battle_points_tab.png", textures);
        battlePointsTab.x = 30;
        battlePointsTab.y = 228;
        onlineBuyButton = new Button("gfx/shop_screen/online_buy_button.png", textures);
        onlineBuyButton.x = 15;
        onlineBuyButton.y = 706;
        retryButton = new Button("gfx/highscores_screen/retry_button.png", textures);
        retryButton.x = 135;
        retryButton.y = 398;

        buyingButton = new Button("gfx/shop_screen/buying_button.png", textures);
        buyingButton.x = 174;
        buyingButton.y = 7;
        sellingButton = new Button("gfx/shop_screen/selling_button.png", textures);
        sellingButton.x = 272;
        sellingButton.y = 7;

        // The second image is what draw() shows in mode 2, so the same button serves as the way
        // back out of the battle-point list.
        moreBattlePointsButton = new Button("gfx/shop_screen/more_battle_points_button.png", "gfx/title_screen/back_button.png", textures);
        moreBattlePointsButton.x = 255;
        moreBattlePointsButton.y = 706;

        inventoryButton = new Button("gfx/ui/inventory_button.png", textures);
        inventoryButton.x = 422;
        inventoryButton.y = 7;

        playerData = locator.getBattleState().getLeftHero();

        inventory = new Inventory(locator);

        // Unlike the layout positions used elsewhere, the clip rectangle is multiplied by scaleX
        // and scaleY: with scaleY 1.5 it starts at y 319 and is 462 high, matching layout rows 213
        // to 521.
        viewport = new Rect();
        viewport.x = 0;
        viewport.y = (int)(213 * scaleY);
        viewport.width = (int)(480 * scaleX);
        viewport.height = (int)(308 * scaleY);

        shopData = new ShopLayout(locator);

        shopKeeper = new PurpleSnakeEntity("shop_keeper", locator);
        shopKeeper.posX = 0;
        shopKeeper.posY = 0;
    }

    /**
     * Called each frame while the overlay tween runs; once it finishes, state 2 or 3 selects the
     * next scene, and any other state (as after reset's showOverlay) just lets the screen carry
     * on.
     */
    private void leaveIfDone() {
        Tween transition = sceneManager.getOverlay();
        transition.advance();
        if (transition.isFinished()) {
            if (state == 2) {
                sceneManager.setScene(1);
            }
            else if (state == 3) {
                sceneManager.setScene(9);
            }

        }
    }

    /**
     * Compares the uuid with each of the seven equipment slots, skipping empty ones; used to keep
     * worn items from being sold.
     */
    private boolean hasEquippedItem(String uuid) {
        if (playerData.weapon != null) {
            if (playerData.weapon.uuid.equals(uuid)) {
                return true;
            }
        }
        if (playerData.shield != null) {
            if (playerData.shield.uuid.equals(uuid)) {
                return true;
            }
        }
        if (playerData.ring1 != null) {
            if (playerData.ring1.uuid.equals(uuid)) {
                return true;
            }
        }
        if (playerData.ring2 != null) {
            if (playerData.ring2.uuid.equals(uuid)) {
                return true;
            }
        }
        if (playerData.potion1 != null) {
            if (playerData.potion1.uuid.equals(uuid)) {
                return true;
            }
        }
        if (playerData.potion2 != null) {
            if (playerData.potion2.uuid.equals(uuid)) {
                return true;
            }
        }
        if (playerData.potion3 != null) {
            if (playerData.potion3.uuid.equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns at once after opening the dialog; the network work runs on a new thread that uses
     * selectedItem as it is when the thread reads it.
     */
    private void purchaseItem() {
        tutorial.open(audio.get("PURCHASING..."));

        new Thread() {
            @Override
            public void run() {
                try {
                    GameApi api = game.getCamera();
                    api.purchaseItem(profile.getPlayerId(), selectedItem.product.uuid);

                    // The balance is re-read from the server rather than reduced locally.
                    battlePoints = api.getBattlePoints(profile.getPlayerId());
                    // Moves the bought item from the current tab's shop list into the inventory
                    // that sell mode lists from.
                    shopData.removeItem(tab, selectedItem.product.uuid);

                    inventory.addItem(selectedItem.product);
                    selectedItem = null;
                    tutorial.show(audio.get("PURCHASE SUCCESSFUL"));
                    game.getSound().playSound("sound/Purchase.mp3");

                    state = 1;
                }
                catch (Exception ex) {
                    // On failure the state, selection and balance stay unchanged; only the dialog
                    // text changes.
                    tutorial.show(audio.get("PURCHASE FAILED"));
                }
            }
        }.start();
    }

    /**
     * Reloads everything the screen shows from the server on a new thread; success sets state 1,
     * any exception sets state 4, which makes update() and draw() offer the retry button.
     */
    private void refreshShop() {
        tutorial.open(audio.get("REFRESHING..."));

        // Cleared before the lists are rebuilt so no item from the old lists stays selected.
        selectedItem = null;

        new Thread() {
            @Override
            public void run() {
                try {
                    GameApi api = game.getCamera();
                    Element inventoryXml = api.getInventory(profile.getPlayerId());
                    Element loadoutXml = game.getCamera().getItems(profile.getPlayerId());
                    Element profileXml = game.getCamera().getProfile(profile.getPlayerId());

                    battlePoints = api.getBattlePoints(profile.getPlayerId());

                    Loadout loadout = new Loadout(profileXml);
                    // The same lock draw() holds while walking items, so the grid is not drawn
                    // while lists and equipment are being replaced.
                    synchronized (shopData) {
                        shopData.parseItems(inventoryXml);

                        inventory.load(loadoutXml);

                        // Each slot is looked up in the freshly loaded inventory by the id from
                        // the profile; an item of another type fails the cast and lands in the
                        // catch below as a failed refresh.
                        playerData.weapon = (ShortSword)inventory.findItem(loadout.weaponId);
                        playerData.shield = (Shield)inventory.findItem(loadout.shieldId);
                        playerData.ring1 = (HealthRing)inventory.findItem(loadout.ring1Id);
                        playerData.ring2 = (HealthRing)inventory.findItem(loadout.ring2Id);
                        playerData.potion1 = (HealthPotion)inventory.findItem(loadout.potion1Id);
                        playerData.potion2 = (HealthPotion)inventory.findItem(loadout.potion2Id);
                        playerData.potion3 = (HealthPotion)inventory.findItem(loadout.potion3Id);

                        // draw() dereferences weapon and shield, and default equipment fills them
                        // when the loadout yields none.
                        if (playerData.weapon == null || playerData.shield == null) {
                            playerData.createDefaultEquipment();
                        }
                    }

                    // Hides the REFRESHING dialog outright, since success shows no message.
                    tutorial.visible = false;

                    state = 1;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    state = 4;
                    tutorial.show(audio.get("FAILED TO UPDATE"));
                }
            }
        }.start();
    }

    /**
     * Same pattern as purchaseItem: server call, balance re-read, local inventory update, then
     * dialog text; the shop list is left as it is until the next refresh.
     */
    private void sellItem() {
        tutorial.open(audio.get("SELLING..."));

        new Thread() {
            @Override
            public void run() {
                try {
                    GameApi api = game.getCamera();
                    api.sellItem(profile.getPlayerId(), selectedItem.product.uuid);

                    battlePoints = api.getBattlePoints(profile.getPlayerId());

                    inventory.removeItem(selectedItem.product.uuid);
                    selectedItem = null;
                    tutorial.show(audio.get("SALE SUCCESSFUL"));
                    game.getSound().playSound("sound/Purchase.mp3");
                    state = 1;
                }
                catch (Exception e) {
                    tutorial.show(audio.get("SELLING FAILED"));
                }
            }
        }.start();
    }

    /**
     * Resets scrolling for a newly chosen list: rows are counted at four items each, and only
     * lists with more than three rows can scroll.
     */
    private void layoutItems() {
        scrollY = 279;


        // Ceiling of size / 4: 8 items give 2 rows, 9 give 3, and an empty list gives 0 and no
        // scrolling.
        scrollMin = items.size() / 4 + (items.size() % 4 != 0 ? 1 : 0);
        if (scrollMin > 3) {
            scrollMin -= 3;
            // Example with a box height of 100: 14 items make 4 rows, so scrollMin = 279 - 1 * 100
            // = 179 and the grid starts at 279 - 25 = 254.
            scrollMin = 279 - scrollMin * itemBox.height;
            scrollY -= itemBox.height / 4;
        }
        else {
            scrollMin = 279;
        }

        selectedItem = null;
        // Stores each item's gridX and gridY, starting from x 34 and the new scrollY; update()
        // hit-tests and draw() paints from those stored positions.
        Inventory.layoutGrid(items, 34, scrollY);
    }

    /**
     * Fetches only the balance; a failure is printed and the old value stays.
     */
    private void refreshBattlePoints() {
        new Thread() {
            @Override
            public void run() {
                try {
                    GameApi api = game.getCamera();
                    battlePoints = api.getBattlePoints(profile.getPlayerId());
                }
                catch (Exception e) { e.printStackTrace(); }
            }
        }.start();
    }

    /**
     * Frame logic; the early returns give the scene overlay priority, then the dialog, before any
     * shop input is handled.
     */
    @Override
    public void update() {
        TouchEvent touch = game.getSettings().poll();
        Pointer pointer = new Pointer(touch.x, touch.y, touch.pressed);

        // While the overlay is still moving, input is ignored and only the transition advances.
        if (!sceneManager.getOverlay().isFinished()) {
            leaveIfDone();
            return;
        }

        // The dialog is modal: it takes the pointer and the back press, and the shop underneath
        // sees no input this frame.
        if (tutorial.visible) {
            tutorial.update(pointer, sceneManager.consumeBackPressed());

            // sceneManager's state is read as a purchase result code: 2 shows failure, 1 success
            // after re-fetching the balance, 3 pending; each is reset to 0 so it is reported once.
            if (sceneManager.getState() == 2) {
                sceneManager.setState(0);
                tutorial.show(audio.get("PURCHASE FAILED"));
            }
            else if (sceneManager.getState() == 1) {
                refreshBattlePoints();
                sceneManager.setState(0);
                tutorial.show(audio.get("PURCHASE SUCCESSFUL"));
            }
            else if (sceneManager.getState() == 3) {
                sceneManager.setState(0);
                tutorial.show(audio.get("PURCHASE PENDING..."));
            }

            return;
        }

        // Back press or the inventory button leaves for scene 9: state 3 plus hideOverlay starts
        // the transition that leaveIfDone finishes; the rest of this frame still runs.
        if (sceneManager.consumeBackPressed() || CollisionChecker.collides(inventoryButton, pointer)) {
            profile.setViewedOnlineInventory(true);
            state = 3;
            sceneManager.hideOverlay();
        }

        // Mode buttons, retry and the three tabs only apply outside the battle-point list.
        if (mode != 2) {
            if (state == 4) {
                if (CollisionChecker.collides(retryButton, pointer)) {
                    refreshShop();
                }
            }
            else {
                // Switching mode always returns to tab 0 and the weapon list of the new source.
                if (mode == 1 && CollisionChecker.collides(buyingButton, pointer)) {
                    tab = 0;
                    items = shopData.getWeaponItems();
                    mode = 0;
                    layoutItems();
                }
                else if (mode == 0 && CollisionChecker.collides(sellingButton, pointer)) {
                    tab = 0;

                    items = inventory.getWeapons();
                    mode = 1;
                    layoutItems();
                }
            }



            // In buy mode the tabs list weapon, shield and consumable items; in sell mode they list the
            // inventory's weapons, shields and equipable items.
            if (tab != 0 && CollisionChecker.collides(weaponsTab, pointer)) {
                tab = 0;
                if (mode == 1) {
                    items = inventory.getWeapons();
                }
                else {
                    items = shopData.getWeaponItems();
                }
                layoutItems();
            }
            else if (tab != 1 && CollisionChecker.collides(shieldsTab, pointer)) {
                tab = 1;
                if (mode == 1) {
                    items = inventory.getShields();
                }
                else {
                    items = shopData.getShieldItems();
                }
                layoutItems();
            }
            else if (tab != 2 && CollisionChecker.collides(specialTab, pointer)) {
                tab = 2;
                if (mode == 1) {
                    items = inventory.getEquipable();
                }
                else {
                    items = shopData.getConsumableItems();
                }
                layoutItems();
            }
        }


        // A dragY of -500 means no drag, which resets the drag origin so the next drag starts
        // without a jump.
        if (touch.dragY == -500) {
            dragStartY = touch.dragY;
        }

        // Selection happens while the pointer is not pressed, and the panel is tested first so
        // rows scrolled outside it cannot be picked.
        if (!pointer.pressed) {
            if (CollisionUtil.overlaps(30, 279, itemPanel.width, itemPanel.height, pointer.x, pointer.y, 5, 5)) {
                int i = 0;
                for (CatalogItem item : items) {
                    if (CollisionUtil.overlaps(item.gridX, item.gridY, itemBox.width, itemBox.height, pointer.x, pointer.y, 5, 5)) {
                        selectedItem = item;
                        setTitle(selectedItem.label);
                        selectedIndex = i;

                        if (mode == 0) {
                            // priority holds the price in battle points here, so the button stays
                            // disabled while the balance is short.
                            onlineBuyButton.disabled = selectedItem.priority > battlePoints;
                        }
                        else if (mode == 1) {
                            // Worn items cannot be sold.
                            onlineBuyButton.disabled = hasEquippedItem(selectedItem.product.uuid);
                        } else {
                            onlineBuyButton.disabled = false;
                        }

                        break;
                    }
                    i++;
                }
            }
        }
        else {
            // Dragging inside the panel scrolls: each frame moves scrollY by the change in dragY
            // since the previous frame.
            if (CollisionUtil.overlaps(30, 279, itemPanel.width, itemPanel.height, pointer.x, pointer.y, 5, 5)) {
                // This local shadows the field; this.scrollY is the grid position.
                int scrollY = touch.dragY;
                if (dragStartY == -500) {
                    dragStartY = scrollY;
                }
                if (Math.abs(dragStartY - scrollY) != 0) {
                    float delta = scrollY - dragStartY;
                    // Clamp example: with scrollMin 179, this.scrollY 200 and a delta of -30 the
                    // result would be 170, so scrollY becomes 179 and the delta is dropped.
                    if (this.scrollY + delta < scrollMin) {
                        this.scrollY = scrollMin;
                        delta = 0;
                    }

                    if (this.scrollY + delta > 279) {
                        this.scrollY = 279;
                        delta = 0;
                    }

                    this.scrollY += delta;
                    Inventory.layoutGrid(items, 34, this.scrollY);
                }

                // Storing the current y makes the next delta relative to this frame, not to the
                // start of the drag.
                dragStartY = scrollY;
            }
        }

        // Modes 0 and 1 run the transaction on a thread; mode 2 sends a message to the app
        // handler, and the dialog branch above reports the result codes it finds in sceneManager's
        // state.
        if (CollisionChecker.collides(onlineBuyButton, pointer)) {
            if (mode == 0) {
                purchaseItem();
            } else if (mode == 1) {
                sellItem();
            } else {
                // Cleared before the message is sent, so an earlier result code cannot be reported
                // for this purchase.
                sceneManager.setState(0);
                tutorial.open(audio.get("PURCHASING..."));

                // Message code 12, with the selected product's name as its object.
                Message msg = Message.obtain();
                msg.what = 12;
                msg.obj = selectedItem.product.name;
                AppGlobals.handler.sendMessage(msg);
            }
        }
        else if (CollisionChecker.collides(moreBattlePointsButton, pointer)) {
            // This button switches between the battle-point list (mode 2, tab 3) and the weapon
            // shop.
            if (mode != 2) {
                mode = 2;
                tab = 3;
                items = shopData.getPassItems();
            }
            else {
                mode = 0;
                tab = 0;
                items = shopData.getWeaponItems();
            }
            layoutItems();
        }

        // With no selection, for example after a list switch or a finished transaction, the button
        // stays disabled.
        if (selectedItem == null) {
            onlineBuyButton.disabled = true;
        }

        playerData.update();
        shopKeeper.update();

        // From 30 it counts down to -29, then reaching -30 resets it to 30, giving 30 positive and
        // 30 non-positive frames.
        --blinkTimer;
        if (blinkTimer <= -30) {
            blinkTimer = 30;
        }
    }

    /**
     * Draw order sets the layering: background, static panels, hero with shadow, tabs, item grid,
     * then text and buttons on top.
     */
    @Override
    public void draw(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        gl.glScalef(width, height, 0);

        renderer.begin();
        renderer.translate(0, 0);

        // Tiles the base class background texture over the whole 480-by-800 layout.
        for (int y = 0; y < 800; y += backgroundTexture.height) {
            for (int x = 0; x < 480; x += backgroundTexture.width) {
                renderer.drawQuad(backgroundTexture, x, y);
            }
        }

        renderer.drawQuad(backgroundImage, 14, 58);

        renderer.drawQuad(descriptionBox, 30, 600);

        renderer.drawQuad(battlePointsIcon, 14, 7);

        // The active mode's button gets the enabled backing image and the other gets the disabled
        // one, each with its label drawn on top.
        renderer.drawQuad(mode == 0 ? buySellButtonImage : buySellButtonDisabledImage, buyingButton.x, buyingButton.y);
        renderer.drawQuad(buyingButton.image, buyingButton.x, buyingButton.y);

        renderer.drawQuad(mode == 1 ? buySellButtonImage : buySellButtonDisabledImage, sellingButton.x, sellingButton.y);
        renderer.drawQuad(sellingButton.image, sellingButton.x, sellingButton.y);

        ResourceIndex resources = game.getTextureRegistry();
        GlyphQuad shopKeeperTexture = resources.getResource(shopKeeper.getFrameDuration());
        renderer.drawQuad(shopKeeperTexture, 279, 119);
        renderer.drawQuad(counterImage, 249, 138);

        Entity shield = playerData.shield;
        Entity weapon = playerData.weapon;
        GlyphQuad playerTexture = resources.getResource(playerData.getFrameDuration());

        // The shadow is centred horizontally under the player frame at 170,134, with its middle on
        // the frame's bottom edge.
        renderer.setColor(255, 255, 255, 0.5f);
        renderer.drawQuad(shadowImage, 170 + playerTexture.width / 2 - shadowImage.width / 2, 134 + playerTexture.height - shadowImage.height / 2);

        // The weapon is drawn before the player frame and the shield after it, so the weapon sits
        // behind the hero and the shield in front; both are placed by their own frame offsets from
        // 170,134.
        GlyphQuad weaponTexture = resources.getResource(weapon.getFrameDuration());
        renderer.drawQuad(weaponTexture, 170 + weapon.frameOffsetX, 134 + weapon.frameOffsetY);

        GlyphQuad playerFrame = resources.getResource(playerData.getFrameDuration());
        renderer.drawQuad(playerFrame, 170, 134);

        GlyphQuad shieldTexture = resources.getResource(shield.getFrameDuration());
        renderer.drawQuad(shieldTexture, 170 + shield.frameOffsetX, 134 + shield.frameOffsetY);


        if (mode != 2) {
            renderer.drawQuad(weaponsTab.image, weaponsTab.x, weaponsTab.y);
            renderer.drawQuad(shieldsTab.image, shieldsTab.x, shieldsTab.y);
            renderer.drawQuad(specialTab.image, specialTab.x, specialTab.y);
        }
        else {
            renderer.drawQuad(battlePointsTab.image, battlePointsTab.x, battlePointsTab.y);
        }

        // Tints the item panel by tab: red for weapons, blue for shields, green for tab 2, yellow
        // for the battle-point list.
        if (tab == 0) {
            renderer.setColor(204, 82, 82, 1.0f);
        }
        else if (tab == 1) {
            renderer.setColor(82, 82, 204, 1.0f);
        }
        else if (tab == 2) {
            renderer.setColor(82, 204, 82, 1.0f);
        }
        else {
            renderer.setColor(230, 230, 92, 1.0f);
        }

        renderer.drawQuad(itemPanel, 30, 279);

        if (state == 4) {
            drawPurpleButton(retryButton);
        }

        synchronized (shopData) {
            // Clips to viewport so rows scrolled above or below the panel are cut off.
            renderer.clip(viewport.x, viewport.y, viewport.width, viewport.height);
            for (int i = 0; i < items.size(); ++i) {
                CatalogItem item = items.get(i);

                if (selectedItem != null && selectedIndex == i) {
                    renderer.drawQuad(itemBoxSelected, item.gridX, item.gridY);
                }
                else {
                    renderer.drawQuad(itemBox, item.gridX, item.gridY);
                }

                GlyphQuad image = resources.getResource(item.product.getFrameDuration());

                // Centres the product image in its box.
                int imageX = item.gridX + itemBox.width / 2 - image.width / 2;
                int imageY = item.gridY + itemBox.height / 2 - image.height / 2;
                renderer.drawQuad(image, imageX, imageY);

                // kind 6 compares against the equipped weapon, kind 7 against the equipped shield
                if (item.product.kind == 6 || item.product.kind == 7) {
                    int power = 0;
                    if (item.product.kind == 6) {
                        power = playerData.weapon.value;
                    }
                    else {
                        power = playerData.shield.value;
                    }

                    // Equal values draw no marker.
                    if (item.product.value > power) {
                        renderer.drawQuad(betterImage, item.gridX + 74, item.gridY + 66);
                    }
                    else if (item.product.value < power) {
                        renderer.drawQuad(worseImage, item.gridX + 74, item.gridY + 66);
                    }
                }
            }
            renderer.clearClip();
        }


        textBounds.x = 16;
        textBounds.y = 9;
        textBounds.width = 149;
        textBounds.height = 40;
        // The balance goes in a box at the top left beside the points icon.
        textRenderer.draw(1, 1, String.valueOf(battlePoints), 30, textBounds, 2, 1, 0.0f, null);

        if (selectedItem != null) {
            textBounds.x = 38;
            textBounds.y = 608;
            textBounds.width = 404;
            textBounds.height = 72;
            textRenderer.draw(1, 1, title, textSize, textBounds, 0, 0, 0.0f, null);

            textBounds.x = 19;
            textBounds.y = 710;
            textBounds.width = 202;
            textBounds.height = 67;

            // Price area: pass items show their price string, sell mode always shows the text 1,
            // and buy mode shows priority.
            if (mode == 2) {
                textRenderer.draw(1, 1, selectedItem.price, 40, textBounds, 2, 1, 0.0f, null);
            }
            else if (mode == 1) {
                textRenderer.draw(1, 1, "1", 40, textBounds, 2, 1, 0.0f, null);
            }
            else {
                textRenderer.draw(1, 1, String.valueOf(selectedItem.priority), 40, textBounds, 2, 1, 0.0f, null);
            }
        }

        drawYellowButton(onlineBuyButton);

        if (mode == 2) {
            // In mode 2 the button shows its second image, the back button image, as a fixed icon.
            drawBlueIcon(moreBattlePointsButton.pressedImage, moreBattlePointsButton.x, moreBattlePointsButton.y);
        }
        else {
            drawBlueButton(moreBattlePointsButton);
        }

        // Reduces to viewed or blinkTimer > 0: once the online inventory has been viewed the
        // button stays on, and before that it blinks.
        if (profile.isViewedOnlineInventory() || !profile.isViewedOnlineInventory() && blinkTimer > 0) {
            renderer.drawQuad(inventoryButton.image, inventoryButton.x, inventoryButton.y);
        }
    }

    /**
     * Called when the screen is entered: starts the opening overlay and puts the screen in buy
     * mode on the weapon tab before the refresh thread has returned.
     */
    @Override
    public void reset() {
        sceneManager.showOverlay();

        state = 0;
        tab = 0;
        playerData.recalculateBonuses();
        onlineBuyButton.disabled = true;
        // The screen always opens on the weapon tab in buy mode.
        items = shopData.getWeaponItems();
        // Leaves items non-null, since update() and draw() iterate it before the refresh thread
        // replaces the shop data.
        layoutItems();
        // Starts at the no-drag marker that update() checks.
        dragStartY = -500;
        // Shows 0 until refreshShop() reads the real balance.
        battlePoints = 0;

        mode = 0;

        moreBattlePointsButton.disabled = !sceneManager.isReady();
        // Billing that is not connected is asked to connect again, for the next visit.
        if (!sceneManager.isReady()) {
            AppGlobals.handler.sendEmptyMessage(13);
        }

        game.getSound().stopMusic();

        // Starts the asynchronous reload; state stays 0 until it ends with 1 or 4.
        refreshShop();
    }
}
