/*
 * Runs the shop: update polls one touch per frame and, once the scene overlay has finished and no
 * advert is showing, feeds it either to the modal dialog in tutorial or to navigation, tab and
 * mode switches, item selection, drag scrolling and the buy or sell action. The shown list lives
 * in entries. It comes from the shop layout when buying, from the inventory when selling, and from
 * the gold or ring lists in mode 2, and after each change refreshList lays it out again and clears
 * the selection. Results of outside requests come back through sceneManager.getState and
 * getRewardMoney and are read on later frames. draw renders the tiled background, the hero and
 * shopkeeper, the tinted panel with the clipped item grid, the money total and the selected item's
 * text and price.
 */
package app.dungeon;

import android.os.Message;
import app.battle.CatalogItem;
import app.battle.Inventory;
import app.battle.ShopLayout;
import app.context.AppGlobals;
import app.engine.ResourceIndex;
import app.engine.ServiceLocator;
import app.game.sprites.Entity;
import app.game.sprites.HealthPotion;
import app.game.sprites.Player2;
import app.game.sprites.PurpleSnakeEntity;
import app.game.sprites.Shield;
import app.game.sprites.ShortSword;
import app.input.TouchEvent;
import app.ui.Button;
import app.ui.Pointer;
import game.collision.CollisionChecker;
import game.collision.CollisionUtil;
import java.util.List;
import javax.microedition.khronos.opengles.GL10;
import render.text.Canvas;
import render.text.GlyphQuad;
import render.text.Rect;
import render.text.Tween;

public class ShopScreen2 extends app.dungeon.BaseScreen {
    // 0 = buying, 1 = selling, 2 = gold shop
    private int mode;
    /**
     * Active list: 0 weapons, 1 shields, 2 potions, 3 gold, 4 rings. It also names the category
     * passed to shopLayout.removeItem and picks the panel tint in draw.
     */
    private int selectedCategory;
    /**
     * Y passed to Inventory.layoutGrid for the top of the grid. Drag scrolling keeps it between
     * scrollMin and 279, the y at which the panel is drawn.
     */
    private int scrollOffset;
    /**
     * Lowest allowed scrollOffset, computed by refreshList; it equals 279 when the list fits and
     * cannot scroll.
     */
    private int scrollMin;
    /**
     * Entry whose tile was last tapped, or null. The buy button is disabled on each frame it is
     * null, and draw shows text and price only when it is set.
     */
    private CatalogItem selectedEntry;
    /**
     * Y of the previous drag sample. The value -500 marks "no sample", so the first held frame
     * only records a position instead of scrolling.
     */
    private float lastTouchY;
    /**
     * Product kept for a later step: the equip question, the advert question, or the kind 10 check
     * on a successful purchase result.
     */
    private Entity pendingItem;
    private List<CatalogItem> entries;
    /**
     * Position of selectedEntry in entries; draw uses it to pick the highlighted tile.
     */
    private int selectedIndex;
    private int mapBlink;
    private int inventoryBlink;
    private final GlyphQuad shopScreenTexture;

    private final GlyphQuad itemPanelTexture;

    private final GlyphQuad goldTexture;

    private final GlyphQuad shadowTexture;

    private final GlyphQuad descriptionBackgroundTexture;

    private final GlyphQuad itemListTilesTexture;

    private final GlyphQuad selectionTexture;

    private final GlyphQuad intCounterTexture;

    private final GlyphQuad intBuySellDisabledTexture;

    private final GlyphQuad intBuySellTexture;

    private final GlyphQuad intBetterTexture;

    private final GlyphQuad intWorseTexture;

    private final app.ui.Button weaponTab;

    private final app.ui.Button shieldTab;

    private final app.ui.Button potionTab;

    private final app.ui.Button goldTab;

    private final app.ui.Button ringTab;

    private final app.ui.Button buyButton;

    private final app.ui.Button cheatsButton;

    private final app.ui.Button buyTab;

    private final app.ui.Button sellTab;

    private final app.ui.Button inventoryButton;

    private final app.ui.Button mapButton;

    private final ShopLayout shopLayout;

    private final Entity shopKeeper;

    private final Rect listClip;

    private final Inventory inventory;

    private final Player2 player;

    /**
     * 0 while the overlay enters, 1 once interactive, and 2 or 3 while leaving through the map or
     * inventory button.
     */
    private int state;

    public ShopScreen2(ServiceLocator serviceLocator, Canvas canvas, float scaleX, float scaleY) {
        super(serviceLocator, canvas, scaleX, scaleY, true);
        shopScreenTexture = textures.load("gfx/shop_screen/shop_background.png", true);
        descriptionBackgroundTexture = textures.load("gfx/shop_screen/item_description_box.png", true);
        goldTexture = textures.load("gfx/shop_screen/money_icon.png", true);
        shadowTexture = textures.load("gfx/dungeon/shadow.png", true);
        itemPanelTexture = textures.load("gfx/shop_screen/item_panel.png", true);
        itemListTilesTexture = textures.load("gfx/shop_screen/item_box.png", true);
        selectionTexture = textures.load("gfx/shop_screen/item_box_selected.png", true);
        intCounterTexture = textures.load("gfx/shop_screen/counter.png", true);
        intBuySellTexture = textures.load("gfx/shop_screen/buy_sell_button.png", true);
        intBuySellDisabledTexture = textures.load("gfx/shop_screen/buy_sell_button_disabled.png", true);
        intBetterTexture = textures.load("gfx/shop_screen/better.png", true);
        intWorseTexture = textures.load("gfx/shop_screen/worse.png", true);
        weaponTab = new Button("gfx/shop_screen/weapons_tab.png", textures);
        weaponTab.x = 30;
        weaponTab.y = 228;
        shieldTab = new Button("gfx/shop_screen/shields_tab.png", textures);
        shieldTab.x = 170;
        shieldTab.y = 228;
        potionTab = new Button("gfx/shop_screen/potions_tab.png", textures);
        potionTab.x = 310;
        potionTab.y = 228;
        goldTab = new Button("gfx/shop_screen/gold_tab.png", textures);
        // The gold tab reuses the weapons tab's position. draw shows the gold and ring tabs only
        // in mode 2 and the three item tabs otherwise, so they never overlap on screen.
        goldTab.x = 30;
        goldTab.y = 228;
        ringTab = new Button("gfx/shop_screen/rings_tab.png", textures);
        ringTab.x = 240;
        ringTab.y = 228;
        buyButton = new Button("gfx/shop_screen/buy_button.png", textures);
        buyButton.x = 15;
        buyButton.y = 706;
        // Its second image is drawn in mode 2, where a press switches back to buying.
        cheatsButton = new Button("gfx/shop_screen/cheats_button.png", "gfx/title_screen/back_button.png", textures);
        cheatsButton.x = 255;
        cheatsButton.y = 706;
        buyTab = new Button("gfx/shop_screen/buying_button.png", textures);
        buyTab.x = 174;
        buyTab.y = 7;
        sellTab = new Button("gfx/shop_screen/selling_button.png", textures);
        sellTab.x = 272;
        sellTab.y = 7;
        inventoryButton = new Button("gfx/ui/inventory_button.png", textures);
        inventoryButton.x = 371;
        inventoryButton.y = 7;
        mapButton = new Button("gfx/ui/map_button.png", textures);
        mapButton.x = 422;
        mapButton.y = 7;
        player = serviceLocator.getPlayer();
        listClip = new Rect();
        listClip.x = 0;
        // Clip band for the item grid, scaled from the 480 by 800 layout to screen pixels. The
        // numbers satisfy 213 + 308 + 279 = 800, where 279 is the panel's y in draw.
        listClip.y = (int) (213.0f * scaleY);
        listClip.width = (int) (scaleX * 480.0f);
        listClip.height = (int) (scaleY * 308.0f);
        shopLayout = serviceLocator.getShopLayout();
        shopKeeper = new PurpleSnakeEntity("shop_keeper", serviceLocator);
        shopKeeper.posX = 0.0f;
        shopKeeper.posY = 0.0f;
        inventory = serviceLocator.getInventory();
    }

    /**
     * Called only when question 2 is answered with result 1. Kind 6 goes to the weapon slot and
     * kind 7 to the shield slot; any other kind is ignored.
     */
    private void equipPendingItem() {
        Entity item = pendingItem;
        if (item.kind == 6) {
            player.weapon = (ShortSword) item;
        } else if (item.kind == 7) {
            player.shield = (Shield) item;
        }
    }

    // Advances the screen transition and acts on the pending state once it has finished.
    private void updateTransition() {
        Tween transition = sceneManager.getOverlay();
        transition.advance();
        if (!transition.isFinished()) {
            return;
        }
        // States 2 and 3 call applySettings before switching, to scene 2 for the map button or
        // scene 7 for the inventory button.
        if (state == 0) {
            state = 1;
        } else if (state == 2) {
            applySettings();
            sceneManager.setScene(2);
        } else if (state == 3) {
            applySettings();
            sceneManager.setScene(7);
        }
    }

    /**
     * Compares the id with all seven equipment slots, skipping empty ones. Sell mode uses it to
     * keep a worn item from being sold.
     */
    private boolean isEquipped(String string) {
        if (player.weapon != null && player.weapon.uuid.equals(string)) {
            return true;
        }
        if (player.shield != null && player.shield.uuid.equals(string)) {
            return true;
        }
        if (player.ring1 != null && player.ring1.uuid.equals(string)) {
            return true;
        }
        if (player.ring2 != null && player.ring2.uuid.equals(string)) {
            return true;
        }
        if (player.potion1 != null && player.potion1.uuid.equals(string)) {
            return true;
        }
        if (player.potion2 != null && player.potion2.uuid.equals(string)) {
            return true;
        }
        return player.potion3 != null && player.potion3.uuid.equals(string);
    }

    // Resets scrolling for the current entries; the list shows 4 items per row and 3 rows at a time.
    private void refreshList() {
        // Example with tiles 100 high and 13 entries: 13 / 4 = 3 full rows plus 1 partial row
        // gives 4 rows, one more than fits. That makes scrollMin = 279 - 100 = 179, and the list
        // starts at 279 - 25 = 254. With 12 or fewer entries, both values stay at 279.
        scrollOffset = 279;
        scrollMin = entries.size() / 4;
        scrollMin = scrollMin + (entries.size() % 4 == 0 ? 0 : 1);
        if (scrollMin > 3) {
            scrollMin -= 3;
            scrollMin = 279 - scrollMin * itemListTilesTexture.height;
            scrollOffset -= itemListTilesTexture.height / 4;
        } else {
            scrollMin = 279;
        }
        // The old selection belonged to the previous list, so it is dropped before the grid is
        // laid out again.
        selectedEntry = null;
        Inventory.layoutGrid(entries, 34, scrollOffset);
    }

    @Override
    public void update() {
        TouchEvent touchEvent = game.getSettings().poll();
        Pointer pointer = new Pointer(touchEvent.x, touchEvent.y, touchEvent.held);
        // Nothing else runs until the overlay animation has finished, whether the screen is
        // entering or leaving.
        if (!sceneManager.getOverlay().isFinished()) {
            updateTransition();
            return;
        }
        // While an advert is showing the whole frame is skipped, including animation and the blink
        // counters.
        if (sceneManager.isAdShowing()) {
            return;
        }
        // A non-zero reward is credited once and then cleared, so it is not paid again on the next
        // frame.
        if (sceneManager.getRewardMoney() != 0) {
            profile.addMoney(sceneManager.getRewardMoney());
            tutorial.showMessage(audio.get("YOU EARNED 250 GOLD!"));
            sceneManager.setRewardMoney(0);
        }
        if (tutorial.visible) {
            // While the dialog is visible it gets the touch and the back press. The method then
            // returns, so no shop control reacts until the dialog closes.
            tutorial.handleTouch(pointer, sceneManager.consumeBackPressed());
            // Purchase results arrive as manager states 1 to 3. Each one is shown once and reset
            // to 0.
            if (sceneManager.getState() == 2) {
                sceneManager.setState(0);
                tutorial.showMessage(audio.get("PURCHASE FAILED"));
            } else if (sceneManager.getState() == 1) {
                sceneManager.setState(0);
                tutorial.showMessage(audio.get("PURCHASE SUCCESSFUL"));
                // On success, a kind 10 product is taken out of the shop list for the current
                // category.
                if (pendingItem.kind == 10) {
                    shopLayout.removeItem(selectedCategory, pendingItem.uuid);
                }
            } else if (sceneManager.getState() == 3) {
                sceneManager.setState(0);
                tutorial.showMessage(audio.get("PURCHASE PENDING..."));
            }
            // Checked after handleTouch, so the answer is acted on in the frame the dialog closes.
            // Result 1 to question 1 marks the advert as showing and sends message 4 to the
            // handler; result 1 to question 2 equips the bought item.
            if (!tutorial.visible) {
                if (tutorial.result == 1 && tutorial.getQuestionId() == 1) {
                    sceneManager.setAdShowing(true);
                    AppGlobals.handler.sendEmptyMessage(4);
                }
                if (tutorial.result == 1 && tutorial.getQuestionId() == 2) {
                    equipPendingItem();
                }
            }
            return;
        } else {
            // At most one branch of this chain runs per frame. A tab that is already selected is
            // skipped, so tapping it again does not reset the scroll position.
            if (sceneManager.consumeBackPressed() || CollisionChecker.collides(mapButton, pointer)) {
                profile.setViewedMap(true);
                state = 2;
                sceneManager.hideOverlay();
            } else if (CollisionChecker.collides(inventoryButton, pointer)) {
                profile.setViewedInventory(true);
                state = 3;
                sceneManager.hideOverlay();
            } else if (mode == 1 && CollisionChecker.collides(buyTab, pointer)) {
                selectedCategory = 0;
                entries = shopLayout.getWeaponItems();
                mode = 0;
                refreshList();
            } else if (mode == 0 && CollisionChecker.collides(sellTab, pointer)) {
                selectedCategory = 0;
                entries = inventory.getWeapons();
                mode = 1;
                refreshList();
            } else if (mode == 2) {
                if (selectedCategory != 3 && CollisionChecker.collides(goldTab, pointer)) {
                    selectedCategory = 3;
                    entries = shopLayout.getGoldItems();
                    refreshList();
                } else if (selectedCategory != 4 && CollisionChecker.collides(ringTab, pointer)) {
                    selectedCategory = 4;
                    entries = shopLayout.getRingItems();
                    refreshList();
                }
            } else if (selectedCategory != 0 && CollisionChecker.collides(weaponTab, pointer)) {
                // Sell mode reads the player's inventory; the other modes read the shop layout.
                selectedCategory = 0;
                if (mode == 1) {
                    entries = inventory.getWeapons();
                } else {
                    entries = shopLayout.getWeaponItems();
                }
                refreshList();
            } else if (selectedCategory != 1 && CollisionChecker.collides(shieldTab, pointer)) {
                selectedCategory = 1;
                if (mode == 1) {
                    entries = inventory.getShields();
                } else {
                    entries = shopLayout.getShieldItems();
                }
                refreshList();
            } else if (selectedCategory != 2 && CollisionChecker.collides(potionTab, pointer)) {
                selectedCategory = 2;
                if (mode == 1) {
                    entries = inventory.getPotions();
                } else {
                    entries = shopLayout.getConsumableItems();
                }
                refreshList();
            }
        }

        // Tested on each frame that reaches this point, whichever branch above matched. It toggles
        // between mode 2 with the gold list and mode 0 with weapons.
        if (CollisionChecker.collides(cheatsButton, pointer)) {
            if (mode != 2) {
                mode = 2;
                selectedCategory = 3;
                entries = shopLayout.getGoldItems();
            } else {
                mode = 0;
                selectedCategory = 0;
                entries = shopLayout.getWeaponItems();
            }
            refreshList();
        }

        // An event whose currentY is -500 puts the no-sample marker back, so the next drag starts
        // from its own first position instead of jumping.
        if (touchEvent.currentY == -500) {
            lastTouchY = touchEvent.currentY;
        }

        // A touch that is not held selects and a held one scrolls; both must first fall inside the
        // panel area at 30, 279.
        if (!pointer.held) {
            if (CollisionUtil.overlaps(30, 279, itemPanelTexture.width, itemPanelTexture.height, pointer.x, pointer.y, 5, 5)) {
                int index = 0;
                // The first tile under the pointer wins, and index counts its position for
                // selectedIndex.
                for (CatalogItem entry : entries) {
                    if (CollisionUtil.overlaps(entry.gridX, entry.gridY, itemListTilesTexture.width, itemListTilesTexture.height, pointer.x, pointer.y, 5, 5)) {
                        selectedEntry = entry;
                        setTitle(entry.label);
                        selectedIndex = index;
                        if (mode == 1) {
                            // In sell mode the button is disabled while the item is equipped.
                            buyButton.disabled = isEquipped(selectedEntry.product.uuid);
                        } else if (mode == 0) {
                            // In buy mode, priority holds the price, so with priority 300 and 250
                            // gold the button is disabled.
                            if (selectedEntry.priority > profile.getMoney()) {
                                buyButton.disabled = true;
                            } else {
                                buyButton.disabled = false;
                            }
                        } else if (selectedCategory == 3 && selectedEntry.priority == 0) {
                            if (!sceneManager.isRewardedAdLoaded()) {
                                buyButton.disabled = true;
                            } else {
                                buyButton.disabled = false;
                            }
                        } else {
                            buyButton.disabled = false;
                        }
                        break;
                    }
                    index++;
                }
            }
        } else if (CollisionUtil.overlaps(30, 279, itemPanelTexture.width, itemPanelTexture.height, pointer.x, pointer.y, 5, 5)) {
            // Dragging moves the grid by the pointer's change in y since the previous sample and
            // lays it out again.
            int touchY = touchEvent.currentY;
            if (lastTouchY == -500.0f) {
                lastTouchY = touchY;
            }
            if (lastTouchY - (float) touchY != 0.0f) {
                float diff = (float) touchY - lastTouchY;
                // The offset is clamped to scrollMin..279. With scrollMin 179, an offset of 185
                // and a move of -10, the result 175 is below the minimum, so the offset becomes
                // 179 and the move is dropped.
                if (scrollOffset + diff < (float) scrollMin) {
                    diff = 0.0f;
                    scrollOffset = scrollMin;
                } else if (scrollOffset + diff > 279.0f) {
                    diff = 0.0f;
                    scrollOffset = 279;
                }
                scrollOffset = (int) (diff + (float) scrollOffset);
                Inventory.layoutGrid(entries, 34, scrollOffset);
            }
            // Stored on each held frame so the next move is measured from this sample.
            lastTouchY = touchY;
        }

        if (CollisionChecker.collides(buyButton, pointer)) {
            // Buying charges the price, moves the product from the shop layout to the inventory
            // and plays the purchase sound.
            if (mode == 0) {
                profile.addMoney(-selectedEntry.priority);
                shopLayout.removeItem(selectedCategory, selectedEntry.product.uuid);
                inventory.addItem(selectedEntry.product);
                game.getSound().playSound("sound/Purchase.mp3");
                // A bought potion goes into the first of the three potion slots that is empty.
                // With all three full it is only added to the inventory.
                if (selectedEntry.product.kind == 8) {
                    if (player.potion1 == null) {
                        player.potion1 = (HealthPotion) selectedEntry.product;
                    } else if (player.potion2 == null) {
                        player.potion2 = (HealthPotion) selectedEntry.product;
                    } else if (player.potion3 == null) {
                        player.potion3 = (HealthPotion) selectedEntry.product;
                    }
                } else if (selectedEntry.product.kind == 7 || selectedEntry.product.kind == 6) {
                    pendingItem = selectedEntry.product;
                    tutorial.showQuestion(audio.get("EQUIP THIS ITEM?"), 2);
                }
                refreshList();
            } else if (mode == 1) {
                // Selling credits the listed priority and removes the item from the inventory.
                profile.addMoney(selectedEntry.priority);
                inventory.removeItem(selectedEntry.product.uuid);
                game.getSound().playSound("sound/Purchase.mp3");
                refreshList();
            } else {
                // In mode 2, an entry with priority 0 asks whether to watch an advert; any other
                // entry starts an outside purchase.
                pendingItem = selectedEntry.product;
                if (selectedEntry.priority == 0) {
                    tutorial.showQuestion(audio.get("WATCH AN ADVERT FOR 250 GOLD?"), 1);
                } else {
                    // The manager state is cleared before the request so the dialog branch reacts
                    // only to this result. The request is message 12 carrying the product name.
                    sceneManager.setState(0);
                    tutorial.showProgress(audio.get("PURCHASING..."));
                    Message msg = Message.obtain();
                    msg.what = 12;
                    msg.obj = selectedEntry.product.name;
                    AppGlobals.handler.sendMessage(msg);
                }
            }
            // Cleared after any action, so the button stays disabled from this frame until another
            // tile is tapped.
            selectedEntry = null;
        }

        if (selectedEntry == null) {
            buyButton.disabled = true;
        }

        // The hero and shopkeeper advance their animation here; draw reads their current frames.
        player.update();
        shopKeeper.update();

        // Each counter counts down and wraps from -30 to 30, a 60-frame cycle. draw shows a
        // not-yet-viewed button only while its counter is above 0, which is 30 of those 60 frames.
        inventoryBlink--;
        if (inventoryBlink <= -30) {
            inventoryBlink = 30;
        }
        mapBlink--;
        if (mapBlink <= -30) {
            mapBlink = 30;
        }
    }

    @Override
    public void draw(GL10 gl10) {
        gl10.glClear(16640);
        gl10.glLoadIdentity();
        gl10.glScalef(width, height, 0.0f);
        renderer.begin();
        renderer.setOffset(0, 0);

        // Tiles the background texture over the 480 by 800 layout, row by row from the top left.
        for (int frame = 0; frame < 800; frame += backgroundTexture.height) {
            for (int i3 = 0; i3 < 480; i3 += backgroundTexture.width) {
                renderer.draw(backgroundTexture, i3, frame);
            }
        }

        renderer.draw(shopScreenTexture, 14, 58);
        renderer.draw(descriptionBackgroundTexture, 30, 600);
        renderer.draw(goldTexture, 14, 7);
        Canvas canvas = renderer;
        GlyphQuad texture;
        // The active buy or sell tab gets the normal backing and the other one the disabled
        // backing, with the tab's label drawn over it.
        if (mode == 0) {
            texture = intBuySellTexture;
        } else {
            texture = intBuySellDisabledTexture;
        }
        canvas.draw(texture, buyTab.x, buyTab.y);
        renderer.draw(buyTab.texture, buyTab.x, buyTab.y);
        canvas = renderer;
        if (mode == 1) {
            texture = intBuySellTexture;
        } else {
            texture = intBuySellDisabledTexture;
        }
        canvas.draw(texture, sellTab.x, sellTab.y);
        renderer.draw(sellTab.texture, sellTab.x, sellTab.y);

        ResourceIndex resources = game.getTextureRegistry();
        canvas = renderer;
        // The value from getFrameDuration is the key into the texture registry for the entity's
        // current frame.
        texture = resources.getResource(shopKeeper.getFrameDuration());
        canvas.draw(texture, 279, 119);
        renderer.draw(intCounterTexture, 249, 138);

        Player2 hero = player;
        Entity shield = hero.shield;
        Entity weapon = hero.weapon;
        GlyphQuad frame2 = resources.getResource(hero.getFrameDuration());
        renderer.setColor(255.0f, 255.0f, 255.0f, 0.5f);
        canvas = renderer;
        texture = shadowTexture;
        // The shadow is centred under the hero's feet. With a frame 64 wide and 96 high and a
        // shadow 40 by 20, x = 170 + 32 - 20 = 182 and y = 134 + 96 - 10 = 220.
        canvas.draw(texture, 170 + (frame2.width / 2) - (texture.width / 2), 134 + frame2.height - (shadowTexture.height / 2));
        canvas = renderer;
        // The weapon is drawn first, then the body, then the shield, so the weapon sits behind the
        // hero and the shield in front. Both are placed by their frame offsets from the hero at
        // 170, 134.
        texture = resources.getResource(weapon.getFrameDuration());
        canvas.draw(texture, 170 + weapon.frameOffsetX, 134 + weapon.frameOffsetY);
        canvas = renderer;
        texture = resources.getResource(player.getFrameDuration());
        canvas.draw(texture, 170, 134);
        canvas = renderer;
        texture = resources.getResource(shield.getFrameDuration());
        canvas.draw(texture, 170 + shield.frameOffsetX, 134 + shield.frameOffsetY);

        // Mode 2 replaces the three item tabs with the gold and ring tabs, which share their
        // positions.
        if (mode != 2) {
            canvas = renderer;
            texture = weaponTab.texture;
            canvas.draw(texture, weaponTab.x, weaponTab.y);
            canvas = renderer;
            texture = shieldTab.texture;
            canvas.draw(texture, shieldTab.x, shieldTab.y);
            canvas = renderer;
            texture = potionTab.texture;
            canvas.draw(texture, potionTab.x, potionTab.y);
        } else {
            canvas = renderer;
            texture = goldTab.texture;
            canvas.draw(texture, goldTab.x, goldTab.y);
            canvas = renderer;
            texture = ringTab.texture;
            canvas.draw(texture, ringTab.x, ringTab.y);
        }

        // The panel tint follows the category: weapons red, shields blue, potions green, gold
        // yellow and rings purple.
        if (selectedCategory == 0) {
            renderer.setColor(204.0f, 82.0f, 82.0f, 1.0f);
        } else if (selectedCategory == 1) {
            renderer.setColor(82.0f, 82.0f, 204.0f, 1.0f);
        } else if (selectedCategory == 2) {
            renderer.setColor(82.0f, 204.0f, 82.0f, 1.0f);
        } else if (selectedCategory == 3) {
            renderer.setColor(230.0f, 230.0f, 92.0f, 1.0f);
        } else {
            renderer.setColor(204.0f, 82.0f, 204.0f, 1.0f);
        }

        renderer.draw(itemPanelTexture, 30, 279);
        canvas = renderer;
        Rect scissor = listClip;
        // Clipping keeps tiles scrolled past the panel from being drawn outside it; the clip is
        // cleared after the grid.
        canvas.setClip(scissor.x, scissor.y, scissor.width, scissor.height);
        if (entries.isEmpty()) {
            textBounds.x = 34;
            textBounds.y = 279;
            textBounds.width = 412;
            textBounds.height = 309;
            textRenderer.drawText(1, 1, audio.get("EMPTY"), 30, textBounds, 1, 1, 0.0f, null);
        } else {
            int index = 0;
            for (CatalogItem entry : entries) {
                // The highlight needs both a selection and a matching index, since selectedIndex
                // keeps its old value after the selection is cleared.
                if (selectedEntry == null || selectedIndex != index) {
                    renderer.draw(itemListTilesTexture, entry.gridX, entry.gridY);
                } else {
                    renderer.draw(selectionTexture, entry.gridX, entry.gridY);
                }
                frame2 = resources.getResource(entry.product.getFrameDuration());
                // Centres the item image in its tile: a tile 100 wide and an image 60 wide give
                // gridX + 50 - 30 = gridX + 20.
                int frameX = entry.gridX + (itemListTilesTexture.width / 2) - (frame2.width / 2);
                int frameY = entry.gridY + (itemListTilesTexture.height / 2) - (frame2.height / 2);
                renderer.draw(frame2, frameX, frameY);
                Entity product = entry.product;
                // Weapons and shields are compared by value with the equipped item of the same
                // kind. Higher shows the better badge, lower the worse badge, and equal shows
                // none.
                if (product.kind == 6 || product.kind == 7) {
                    int currentVal;
                    if (product.kind == 6) {
                        currentVal = player.weapon.value;
                    } else {
                        currentVal = player.shield.value;
                    }
                    if (product.value > currentVal) {
                        renderer.draw(intBetterTexture, entry.gridX + 74, entry.gridY + 66);
                    } else if (product.value < currentVal) {
                        renderer.draw(intWorseTexture, entry.gridX + 74, entry.gridY + 66);
                    }
                }
                index++;
            }
        }

        renderer.clearClip();
        textBounds.x = 16;
        textBounds.y = 9;
        textBounds.width = 149;
        textBounds.height = 40;
        // Totals of a million or more are drawn at size 20 instead of 30 to fit the 149-wide box
        // beside the gold icon.
        textRenderer.drawText(1, 1, String.valueOf(profile.getMoney()), profile.getMoney() >= 1000000 ? 20 : 30, textBounds, 2, 1, 0.0f, null);

        if (selectedEntry != null) {
            textBounds.x = 38;
            textBounds.y = 608;
            textBounds.width = 404;
            textBounds.height = 72;
            textRenderer.drawText(1, 1, title, textSize, textBounds, 0, 0, 0.0f, null);
            textBounds.x = 19;
            textBounds.y = 710;
            textBounds.width = 202;
            textBounds.height = 67;
            if (mode == 2) {
                int ts = 40;
                // The price text is tried at size 40 and dropped to 30 when it would measure 150
                // or wider.
                if (textRenderer.measureWidth(1, selectedEntry.price, 40) >= 150) {
                    ts = 30;
                }
                textRenderer.drawText(1, 1, selectedEntry.price, ts, textBounds, 2, 1, 0.0f, null);
            } else {
                // Outside mode 2, the price shown is the priority number.
                textRenderer.drawText(1, 1, String.valueOf(selectedEntry.priority), 30, textBounds, 2, 1, 0.0f, null);
            }
        }

        drawYellowButton(buyButton);
        if (mode == 2) {
            // In mode 2 the button shows its second image as the way back to buying.
            drawBlueIcon(cheatsButton.pressedTexture, cheatsButton.x, cheatsButton.y);
        } else {
            drawBlueButton(cheatsButton);
        }

        // This amounts to "viewed, or counter above 0": once viewed the button stays visible, and
        // before that it blinks.
        if (profile.isViewedInventory() || (!profile.isViewedInventory() && inventoryBlink > 0)) {
            renderer.draw(inventoryButton.texture, inventoryButton.x, inventoryButton.y);
        }
        if (profile.isViewedMap() || (!profile.isViewedMap() && mapBlink > 0)) {
            renderer.draw(mapButton.texture, mapButton.x, mapButton.y);
        }
    }

    @Override
    public void reset() {
        sceneManager.showOverlay();
        // Each visit starts on buying weapons with nothing selected and the buy button disabled,
        // and input stays off until the overlay finishes and state reaches 1.
        state = 0;
        mode = 0;
        selectedCategory = 0;
        player.recalculateBonuses();
        buyButton.disabled = true;
        entries = shopLayout.getWeaponItems();
        Inventory.layoutGrid(entries, 34, scrollOffset);
        refreshList();
        // Resets the drag marker so the first held frame only records its position.
        lastTouchY = -500.0f;
        cheatsButton.disabled = !sceneManager.isReady();
        // Billing that is not connected is asked to connect again, for the next visit.
        if (!sceneManager.isReady()) {
            AppGlobals.handler.sendEmptyMessage(13);
        }
        game.getSound().resumeMusic();
        shopLayout.build();
    }
}
