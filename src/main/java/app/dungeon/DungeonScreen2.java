/*
 * Runs one dungeon run: a side-scrolling dungeon scene in the upper box and a tile board below it,
 * with a potion bar, HUD and an encounter track. update polls one touch event per frame and routes
 * it, in order of priority, to the screen transition, the modal dialog, the potion popup, and then
 * to the dungeon state held by BattleState and the board state held by Board. draw paints from the
 * same shared objects, clipping the scene and the board separately before drawing the HUD and any
 * modal box on top. reset must run before a run starts: it seeds one Random, starts both the
 * dungeon and the board with it, and shows the overlay that handleFinishedTap later finishes.
 * Screen-level flow is kept in state, pendingPotionSlot and turnsLeft, which update, draw and
 * reset all read or write.
 */
package app.dungeon;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import app.battle.BattleState;
import app.battle.Board;
import app.battle.DamageText;
import app.battle.FrameBounds;
import app.battle.Particle;
import app.battle.Popup;
import app.battle.ShopCatalog;
import app.context.AppGlobals;
import app.engine.ResourceIndex;
import app.engine.ServiceLocator;
import app.game.sprites.DamageDecorationEntity;
import app.game.sprites.Entity;
import app.game.sprites.Player2;
import app.game.sprites.PurpleSnakeEntity;
import app.input.Settings;
import app.input.TouchEvent;
import app.ui.Button;
import app.ui.Pointer;
import game.collision.CollisionChecker;
import game.collision.CollisionUtil;
import render.text.Canvas;
import render.text.FillRect;
import render.text.GlyphQuad;
import render.text.Rect;
import render.text.Tween;

/**
 * Screen that owns the dungeon run; every texture and button is loaded once in the constructor and
 * reused across runs, while reset clears per-run fields.
 */
public class DungeonScreen2 extends BaseScreen {
    /**
     * Screen-level flow values. handleFinishedTap acts on them only when the overlay tween has
     * finished, and the retry prompt in update checks for GAME_OVER.
     */
    private final static int IDLE = 0;
    private final static int GAME_OVER = 1;
    private final static int COMPLETED = 2;
    private final static int DUNGEON_OVER = 3;

    /**
     * Set to IDLE by reset, moved to GAME_OVER by handleFinishedTap once the opening transition
     * ends, and set to COMPLETED or DUNGEON_OVER by the dialog or by the end of the dungeon.
     */
    private int state;

    // grid overlays
    private final GlyphQuad gridBorder;
    private final GlyphQuad gridBackground;
    private final GlyphQuad dungeonBorder;

    // game screen textures
    private final GlyphQuad slimeTile;
    private final GlyphQuad dungeonWall;
    private final GlyphQuad dungeonFloor;
    private final GlyphQuad shadowTexture;
    private final GlyphQuad goIcon;
    private final GlyphQuad heartIcon;
    private final GlyphQuad shieldIcon;
    private final GlyphQuad swordIcon;
    private final GlyphQuad playerIcon;
    private final GlyphQuad monsterIcon;
    private final GlyphQuad chestIcon;
    private final GlyphQuad moneyIcon;
    private final GlyphQuad turnsIcon;
    private final GlyphQuad particleTexture;
    private final GlyphQuad fightBanner;
    private final GlyphQuad matchBanner;
    private final GlyphQuad defeatBanner;
    private final GlyphQuad outOfMovesBanner;
    private final GlyphQuad dungeonCompleteBanner;
    private final GlyphQuad encounterTrack;
    private final GlyphQuad encounterPoint;
    private final Button mapButton;

    /**
     * Indexed by FrameBounds.frameX in draw, so every cell's frameX has to stay within 0..5.
     */
    private final GlyphQuad[] tileTextures = new GlyphQuad[6];
    private final Button potionHolderOne;
    private final Button potionHolderTwo;
    private final Button potionHolderThree;
    private final Button useButton;
    private final Button cancelButton;
    private final BattleState dungeon;
    private final Player2 hero;
    private final Board battle;
    private final Rect battleArea;
    private final Rect screenArea;

    /**
     * Countdown that reset sets to 120; update lowers it by one on each frame that the dungeon is
     * in state 8 or 10. Once it reaches zero while state is GAME_OVER, the retry dialog opens.
     */
    private int turnsLeft;
    /**
     * Holds 1, 2 or 3 while the potion confirmation popup is open and -1 otherwise. Any value
     * other than 1 or 2 is read as slot 3 by usePotion and showPotionPopup.
     */
    private int pendingPotionSlot;
    /**
     * First wrapped line of the chosen potion's description; showPotionPopup sets it and draw
     * shows it in the popup.
     */
    private String popupText;
    /**
     * Captured by reset; it seeds the run's Random and is sent with the score by submitScore.
     */
    private long startTimeMillis;

    /**
     * Positions set here and in draw are in a 480x800 layout; only the two clip rects are
     * multiplied by scaleX/scaleY.
     */
    public DungeonScreen2(ServiceLocator locator, Canvas canvas, float scaleX, float scaleY) {
        super(locator, canvas, scaleX, scaleY, true);

        // grid overlays
        gridBorder = textures.loadTexture("gfx/game_screen/grid_border.png", true);
        gridBackground = textures.loadTexture("gfx/game_screen/grid_background.png", true);
        dungeonBorder = textures.loadTexture("gfx/game_screen/dungeon_border.png", true);

        tileTextures[0] = textures.loadTexture("gfx/grid/attack_tile.png", true);
        tileTextures[1] = textures.loadTexture("gfx/grid/block_tile.png", true);
        tileTextures[2] = textures.loadTexture("gfx/grid/money_tile.png", true);
        tileTextures[3] = textures.loadTexture("gfx/grid/nothing_tile.png", true);
        tileTextures[4] = textures.loadTexture("gfx/grid/poison_tile.png", true);
        tileTextures[5] = textures.loadTexture("gfx/grid/null_tile.png", true);

        slimeTile = textures.loadTexture("gfx/grid/slime_tile.png", true);
        dungeonWall = textures.loadTexture("gfx/dungeon/dungeon_wall.png", true);
        dungeonFloor = textures.loadTexture("gfx/dungeon/dungeon_floor.png", true);
        shadowTexture = textures.loadTexture("gfx/dungeon/shadow.png", true);

        // ui icons and effects
        goIcon = textures.loadTexture("gfx/dungeon/go.png", true);
        heartIcon = textures.loadTexture("gfx/game_screen/heart.png", true);
        shieldIcon = textures.loadTexture("gfx/game_screen/shield.png", true);
        swordIcon = textures.loadTexture("gfx/game_screen/sword.png", true);
        playerIcon = textures.loadTexture("gfx/game_screen/player_icon.png", true);
        monsterIcon = textures.loadTexture("gfx/game_screen/monster_icon.png", true);
        chestIcon = textures.loadTexture("gfx/game_screen/chest_icon.png", true);
        moneyIcon = textures.loadTexture("gfx/shop_screen/money_icon.png", true);
        turnsIcon = textures.loadTexture("gfx/game_screen/turns_icon.png", true);
        particleTexture = textures.loadTexture("gfx/game_screen/particle.png", true);

        fightBanner = textures.loadTexture("gfx/game_screen/fight.png", true);
        matchBanner = textures.loadTexture("gfx/game_screen/match.png", true);
        defeatBanner = textures.loadTexture("gfx/game_screen/defeat.png", true);
        outOfMovesBanner = textures.loadTexture("gfx/game_screen/out_of_moves.png", true);
        dungeonCompleteBanner = textures.loadTexture("gfx/game_screen/dungeon_complete.png", true);
        encounterTrack = textures.loadTexture("gfx/game_screen/encounter_track.png", true);
        encounterPoint = textures.loadTexture("gfx/game_screen/encounter_point.png", true);

        mapButton = new Button("gfx/ui/map_button.png", textures);
        mapButton.x = 422;
        mapButton.y = 10;

        potionHolderOne = new Button("gfx/game_screen/potion_holder.png", textures);
        potionHolderOne.x = 66;
        potionHolderOne.y = 340;

        potionHolderTwo = new Button("gfx/game_screen/potion_holder.png", textures);
        potionHolderTwo.x = 206;
        potionHolderTwo.y = 340;

        potionHolderThree = new Button("gfx/game_screen/potion_holder.png", textures);
        potionHolderThree.x = 348;
        potionHolderThree.y = 340;

        useButton = new Button("gfx/game_screen/use_button.png", textures);
        useButton.x = 61;
        useButton.y = 240;

        cancelButton = new Button("gfx/game_screen/cancel_button.png", textures);
        cancelButton.x = 281;
        cancelButton.y = 240;

        // The dungeon state and the player come from the locator, and the board is taken from the
        // dungeon state, so all three are shared objects and not copies owned by this screen.
        dungeon = locator.getBattleState();
        hero = locator.getPlayer();
        battle = dungeon.getBoard();
        // Clip for the board pass in draw. With scaleY 1.5, for example, y becomes 33 and height
        // 525.
        battleArea = new Rect();
        battleArea.x = 0;
        battleArea.y = (int)(22.0F * scaleY);
        battleArea.width = (int)(480.0F * scaleX);
        battleArea.height = (int)(350.0F * scaleY);
        // Clip for the scene pass in draw and for the damage text. In layout units it matches the
        // 20,129 / 440x191 box used for the modal overlays only in x and size, because y here is
        // 480.
        screenArea = new Rect();
        screenArea.x = (int)(20.0F * scaleX);
        screenArea.y = (int)(480.0F * scaleY);
        screenArea.width = (int)(440.0F * scaleX);
        screenArea.height = (int)(191.0F * scaleY);
    }

    /**
     * Applies the potion in pendingPotionSlot. It clears the slot field before reading the effect,
     * so the potion leaves the hero even if its value matches no branch. update only opens the
     * popup for a non-null potion, so potion is expected to be non-null here. Values 0-2 heal 10,
     * 25 or 50; 3-5 raise ringBonus by the same steps; 6 adds a move; 7 and 8 raise a skill bonus;
     * 9 arms the board bomb.
     */
    private void usePotion() {
        Entity potion;
        if (pendingPotionSlot == 1) {
            potion = hero.potion1;
            hero.potion1 = null;
        } else if (pendingPotionSlot == 2) {
            potion = hero.potion2;
            hero.potion2 = null;
        } else {
            potion = hero.potion3;
            hero.potion3 = null;
        }

        if (potion.value == 0) {
            hero.heal(10);
        } else if (potion.value == 1) {
            hero.heal(25);
        } else if (potion.value == 2) {
            hero.heal(50);
        } else if (potion.value == 3) {
            hero.ringBonus += 10;
        } else if (potion.value == 4) {
            hero.ringBonus += 25;
        } else if (potion.value == 5) {
            hero.ringBonus += 50;
        } else if (potion.value == 6) {
            battle.addMove();
        } else if (potion.value == 7) {
            hero.weaponSkillBonus++;
        } else if (potion.value == 8) {
            hero.armorSkillBonus++;
        } else if (potion.value == 9) {
            battle.armBomb();
        }

        // These steps run for every value, including ones with no effect branch: the use is logged
        // on the board, the item is removed from the inventory by uuid and the fee is charged.
        // Resetting pendingPotionSlot last closes the popup on the next draw.
        battle.recordSpecialUse(potion.value);
        game.getInventory().removeItem(potion.uuid);
        dungeon.chargeFee();
        pendingPotionSlot = -1;
    }

    /**
     * Called by update on each frame while the overlay tween is unfinished. It advances the tween
     * one step and acts only on the frame the tween reports finished. DUNGEON_OVER restarts
     * through reset, which shows the overlay again and returns state to IDLE. IDLE becomes
     * GAME_OVER. COMPLETED saves the level, applies settings and switches to scene 2.
     */
    private void handleFinishedTap() {
        Tween transitionTween = sceneManager.getOverlay();
        transitionTween.advance();
        if (transitionTween.isFinished()) {
            if (state == DUNGEON_OVER) {
                // Sets the ad flag only when an interstitial is loaded; while that flag is set,
                // update returns straight after polling input.
                if (sceneManager.isInterstitialLoaded()) {
                    sceneManager.setAdShowing(true);
                    AppGlobals.handler.sendEmptyMessage(2);
                }

                reset();
            } else if (state == IDLE) {
                state = GAME_OVER;
            } else if (state == COMPLETED) {
                profile.setLastLevelPlayed(sceneManager.getLevel());
                applySettings();
                sceneManager.setScene(2);

                if (sceneManager.isInterstitialLoaded()) {
                    sceneManager.setAdShowing(true);
                    AppGlobals.handler.sendEmptyMessage(2);
                }
            }
        }

    }

    /**
     * True when any slot holds value 9, the value usePotion turns into an armed bomb. update uses
     * it so that board state 6 does not kill the hero while such a potion is still available.
     */
    private boolean hasSlimePotion() {
        return (hero.potion1 != null && hero.potion1.value == 9) ||
                (hero.potion2 != null && hero.potion2.value == 9) ||
                (hero.potion3 != null && hero.potion3.value == 9);
    }

    /**
     * Places textBounds on the popup box and wraps the potion description at size 30, keeping only
     * the first wrapped line. Setting pendingPotionSlot afterwards makes update send the next taps
     * to the use and cancel buttons and makes draw show the popup.
     */
    private void showPotionPopup(int slot) {
        ShopCatalog shop = game.getShopCatalog();
        textBounds.x = 20;
        textBounds.y = 129;
        textBounds.width = 440;
        textBounds.height = 191;

        if (slot == 1) {
            popupText = textRenderer.wrapText(1, shop.describe(hero.potion1), 30, textBounds)[0];
        } else if (slot == 2) {
            popupText = textRenderer.wrapText(1, shop.describe(hero.potion2), 30, textBounds)[0];
        } else {
            popupText = textRenderer.wrapText(1, shop.describe(hero.potion3), 30, textBounds)[0];
        }

        pendingPotionSlot = slot;
    }

    /**
     * Sends the run's result on a new thread so that the network call does not block update. Any
     * exception is swallowed, so a failed upload has no effect on the game. The fields are read
     * when the thread runs, not when it is started.
     */
    private void submitScore() {
        Thread onlineThread = new Thread() {
            @Override
            public void run() {
                try {
                    game.getCamera().saveBattle(profile.getPlayerId(), sceneManager.getLevel(), dungeon.getGold(), startTimeMillis, hero.weapon.value, hero.shield.value, battle.getEvents());
                } catch (Exception ignored) {}
            }
        };

        onlineThread.start();
    }

    @Override
    public void update() {
        // One event is polled per frame, before the ad check, so events keep being drained while
        // an ad is showing.
        Settings input = game.getSettings();
        TouchEvent gameEvent = input.poll();
        Pointer touchPos = new Pointer(gameEvent.x, gameEvent.y, gameEvent.pressed);
        if (sceneManager.isAdShowing()) {
            return;
        }

        // While the transition is still running, input is ignored and only the tween advances.
        Tween menuTween = sceneManager.getOverlay();
        if (!menuTween.isFinished()) {
            handleFinishedTap();
            return;
        }

        // The dialog is modal. Choice 1 is the quit-to-map prompt opened below: result 1 completes
        // the run and any other result just closes it. Choice 2 is the retry prompt: result 1 sets
        // DUNGEON_OVER, which handleFinishedTap turns into a reset, and any other result sets
        // COMPLETED, which leaves to the map.
        if (tutorial.visible) {
            tutorial.update(touchPos, sceneManager.consumeBackPressed());
            if (!tutorial.visible) {
                if (tutorial.getChoice() == 1) {
                    if (tutorial.result == 1) {
                        state = COMPLETED;
                        sceneManager.hideOverlay();
                    }
                } else {
                    state = tutorial.result == 1 ? DUNGEON_OVER : COMPLETED;
                    sceneManager.hideOverlay();
                }
            }

            return;
        }

        // This is not part of the else-if chain that follows, which reads getState again, so if
        // advanceEnemy changes the state, the new state is handled in the same frame.
        if (dungeon.getState() == 6) {
            dungeon.blinkTick();
            // The hit box is the 452x203 scene box at 14,123, where draw places dungeonBorder,
            // tested against a 5x5 square at the touch point.
            if (CollisionUtil.overlaps(14, 123, 452, 203, touchPos.x, touchPos.y, 5, 5)) {
                dungeon.advanceEnemy();
            }
        }

        if (dungeon.getState() == 1) {
            dungeon.advanceScroll();
        } else if (dungeon.getState() == 4) {
            if (CollisionUtil.overlaps(14, 123, 452, 203, touchPos.x, touchPos.y, 5, 5)) {
                dungeon.triggerAttack();
            }
        } else if (dungeon.getState() == 2) {
            // In board state 0, an open popup takes every tap, then the three potion holders are
            // checked, and only then does the touch reach the board.
            if (battle.getState() == 0) {
                if (pendingPotionSlot != -1) {
                    if (CollisionChecker.collides(useButton, touchPos)) {
                        usePotion();
                    } else if (CollisionChecker.collides(cancelButton, touchPos)) {
                        pendingPotionSlot = -1;
                    }
                } else if (hero.potion1 != null && CollisionChecker.collides(potionHolderOne, touchPos)) {
                    showPotionPopup(1);
                } else if (hero.potion2 != null && CollisionChecker.collides(potionHolderTwo, touchPos)) {
                    showPotionPopup(2);
                } else if (hero.potion3 != null && CollisionChecker.collides(potionHolderThree, touchPos)) {
                    showPotionPopup(3);
                } else {
                    // Pending red score is dealt to the hero and cleared before the touch is
                    // passed on, so each red score hurts only once.
                    if (battle.getScoreRed() != 0) {
                        hero.takeDamage(battle.getScoreRed());
                        battle.clearRedScore();
                    }

                    battle.onTouch(gameEvent, input.isDown());
                }
            } else if (battle.getState() == 6 && !hasSlimePotion()) {
                dungeon.killHero();
                battle.retry();
            } else if (battle.getState() == 4) {
                dungeon.applyHit(battle.getScoreGreen(), battle.getScoreBlue(), battle.getScorePurple());
                battle.retry();
            } else if (battle.getState() == 5) {
                dungeon.checkCombat();
            }
        } else if (dungeon.getState() == 3) {
            dungeon.checkCombat();
        } else if (dungeon.getState() == 7) {
            // Once the hero is more than 960 layout units, two screen widths, past the scroll
            // offset, the run ends. The score upload happens only on level 1 with both ring slots
            // empty.
            dungeon.scrollBackground();
            if (hero.posX > dungeon.getScrollX() + 960.0F) {
                if (profile.getCurrentLevel() == 1 && hero.ring1 == null && hero.ring2 == null) {
                    submitScore();
                }

                // Finishes the inventory, records the level score from dungeon gold, adds the
                // hero's own gold to the profile and then starts the closing transition as
                // COMPLETED.
                game.getInventory().finish();
                profile.recordLevelScore(sceneManager.getLevel(), dungeon.getGold());
                profile.addMoney(hero.gold);
                state = COMPLETED;
                sceneManager.hideOverlay();
            }
        }

        // Back and the map button work only outside dungeon states 8 and 10. In those two states
        // the frames count down turnsLeft instead.
        if (dungeon.getState() != 8 && dungeon.getState() != 10) {
            if (sceneManager.consumeBackPressed() || CollisionChecker.collides(mapButton, touchPos)) {
                tutorial.show(audio.get("QUIT TO MAP?"), 1);
            }
        } else {
            --turnsLeft;
            if (turnsLeft <= 0 && state == GAME_OVER) {
                tutorial.show(audio.get("TRY AGAIN?"), 2);
            }
        }

        // Both models advance on every frame that gets this far, even while the potion popup is
        // open.
        battle.update();
        dungeon.update();
    }

    @Override
    public void draw(GL10 gl) {
        // The frame is cleared and scaled to the screen size, then the background texture is tiled
        // over the whole 480x800 layout.
        gl.glClear(16640);
        gl.glLoadIdentity();
        gl.glScalef(width, height, 0.0F);
        renderer.begin();
        renderer.setOffset(0, 0);

        int yPos;
        int xPos;
        for(yPos = 0; yPos < 800; yPos += backgroundTexture.height) {
            for(xPos = 0; xPos < 480; xPos += backgroundTexture.width) {
                renderer.drawTexture(backgroundTexture, xPos, yPos);
            }
        }

        // The dungeon scene is drawn inside the scaled screenArea clip.
        renderer.setClip(screenArea.x, screenArea.y, screenArea.width, screenArea.height);

        // Java's % keeps the sign of the dividend. With bgX -70 and a wall width of 64, the first
        // tile starts at -6, which is 14 after the +20 inset, and tiles repeat until x reaches
        // 452.
        for(xPos = (int)dungeon.getBgX() % dungeonWall.width; xPos < 452; xPos += dungeonWall.width) {
            renderer.drawTexture(dungeonWall, xPos + 20, 129);
        }

        // The floor takes getBgY as its horizontal offset, so it can scroll at a different rate
        // from the wall.
        for(xPos = (int)dungeon.getBgY() % dungeonFloor.width; xPos < 452; xPos += dungeonFloor.width) {
            renderer.drawTexture(dungeonFloor, xPos + 20, 269);
        }

        ResourceIndex resources = game.getTextureRegistry();

        // Doors, then barrels, then pillars are drawn at their world x minus the scroll offset
        // without any culling, so each later group overlaps the earlier ones.
        Entity[] renderList = dungeon.getDoors();
        Entity cardRenderable;
        int screenX;
        GlyphQuad cardFrame;
        for(Entity rowEntity : renderList) {
            cardRenderable = rowEntity;
            xPos = (int)(cardRenderable.posX - dungeon.getScrollX());
            cardFrame = resources.getResource(cardRenderable.getFrameDuration());
            renderer.drawTexture(cardFrame, xPos, (int)cardRenderable.posY);
        }

        renderList = dungeon.getBarrels();

        for(Entity rowEntity : renderList) {
            cardRenderable = rowEntity;
            xPos = (int)(cardRenderable.posX - dungeon.getScrollX());
            cardFrame = resources.getResource(cardRenderable.getFrameDuration());
            renderer.drawTexture(cardFrame, xPos, (int)cardRenderable.posY);
        }

        renderList = dungeon.getPillars();

        for(Entity rowEntity : renderList) {
            cardRenderable = rowEntity;
            xPos = (int)(cardRenderable.posX - dungeon.getScrollX());
            cardFrame = resources.getResource(cardRenderable.getFrameDuration());
            renderer.drawTexture(cardFrame, xPos, (int)cardRenderable.posY);
        }

        // Enemies are drawn only if alive and at least partly inside 0..480. For example, a
        // frameWidth of 64 at xPos -70 ends at -6 and is skipped. The half-alpha shadow is centred
        // horizontally under the frame at its bottom edge.
        for(Entity enemy : dungeon.getEnemies()) {
            xPos = (int)(enemy.posX - dungeon.getScrollX());
            if (enemy.alive && xPos + enemy.frameWidth >= 0 && xPos < 480) {
                cardFrame = resources.getResource(enemy.getFrameDuration());
                renderer.setColor(255.0F, 255.0F, 255.0F, 0.5F);
                renderer.drawTexture(shadowTexture, xPos + cardFrame.width / 2 - shadowTexture.width / 2, (int) enemy.posY + cardFrame.height - shadowTexture.height / 2);
                renderer.drawTexture(cardFrame, xPos, (int) enemy.posY);
            }
        }

        // Drawing order puts the weapon behind the hero and the shield in front, each shifted by
        // its own frame offset from the hero's screen x.
        Player2 hero = this.hero;
        Entity shield = hero.shield;
        Entity weapon = hero.weapon;
        Entity ambush = dungeon.getStars();
        xPos = (int)(hero.posX - dungeon.getScrollX());
        GlyphQuad heroFrame = resources.getResource(hero.getFrameDuration());
        renderer.setColor(255.0F, 255.0F, 255.0F, 0.5F);
        renderer.drawTexture(shadowTexture, xPos + heroFrame.width / 2 - shadowTexture.width / 2, (int) hero.posY + heroFrame.height - shadowTexture.height / 2);
        cardFrame = resources.getResource(weapon.getFrameDuration());
        renderer.drawTexture(cardFrame, weapon.frameOffsetX + xPos, (int) hero.posY + weapon.frameOffsetY);
        heroFrame = resources.getResource(hero.getFrameDuration());
        renderer.drawTexture(heroFrame, xPos, (int)hero.posY);
        GlyphQuad shieldFrame = resources.getResource(shield.getFrameDuration());
        renderer.drawTexture(shieldFrame, xPos + shield.frameOffsetX, (int)hero.posY + shield.frameOffsetY);
        // The star entity is drawn at its raw position, without subtracting the scroll offset.
        if (ambush.alive) {
            GlyphQuad ambushFrame = resources.getResource(ambush.getFrameDuration());
            renderer.drawTexture(ambushFrame, (int)ambush.posX, (int)ambush.posY);
        }

        // Damage text is centred in a 50x50 box at its position and clipped to screenArea.
        DamageText damageText = this.dungeon.getDamageText();
        if (damageText.alive) {
            textBounds.x = (int)damageText.posX;
            textBounds.y = (int)damageText.posY;
            textBounds.width = 50;
            textBounds.height = 50;
            textRenderer.draw(1, damageText.kind, damageText.text, 30, this.textBounds, 1, 1, 0.0F, this.screenArea);
        }

        // Effects are drawn only on frames where hitFlash is set.
        for(DamageDecorationEntity effect : this.dungeon.getEffects()) {
            if (effect.hitFlash) {
                GlyphQuad effectFrame = resources.getResource(effect.getFrameDuration());
                renderer.drawTexture(effectFrame, (int)effect.offsetX, (int)effect.offsetY);
            }
        }

        // Buffered text is flushed and the scene batch ends before the border and HUD are drawn.
        textRenderer.flush();
        renderer.end();
        renderer.drawTexture(dungeonBorder, 14, 123);
        // Each holder's icon is centred in it: for example, a holder 80 wide and an icon 40 wide
        // put the icon 20 in from the holder's x.
        renderer.drawTexture(potionHolderOne.texture, potionHolderOne.x, potionHolderOne.y);
        Entity item;
        GlyphQuad itemFrame;
        if (hero.potion1 != null) {
            item = hero.potion1;
            itemFrame = resources.getResource(item.getFrameDuration());
            renderer.drawTexture(itemFrame, potionHolderOne.x + potionHolderOne.texture.width / 2 - itemFrame.width / 2, potionHolderOne.y + potionHolderOne.texture.height / 2 - itemFrame.height / 2);
        }

        renderer.drawTexture(potionHolderTwo.texture, potionHolderTwo.x, potionHolderTwo.y);
        if (hero.potion2 != null) {
            item = hero.potion2;
            itemFrame = resources.getResource(item.getFrameDuration());
            renderer.drawTexture(itemFrame, potionHolderTwo.x + potionHolderTwo.texture.width / 2 - itemFrame.width / 2, potionHolderTwo.y + potionHolderTwo.texture.height / 2 - itemFrame.height / 2);
        }

        renderer.drawTexture(potionHolderThree.texture, potionHolderThree.x, potionHolderThree.y);
        if (hero.potion3 != null) {
            item = hero.potion3;
            itemFrame = resources.getResource(item.getFrameDuration());
            renderer.drawTexture(itemFrame, potionHolderThree.x + potionHolderThree.texture.width / 2 - itemFrame.width / 2, potionHolderThree.y + potionHolderThree.texture.height / 2 - itemFrame.height / 2);
        }

        // 39,428 is the same origin that the board cells are offset by further down, so the
        // background lines up under the tiles.
        renderer.drawTexture(gridBackground, 39, 428);
        renderer.drawTexture(encounterTrack, 14, 104);
        renderer.drawTexture(encounterPoint, dungeon.getStartX(), 100);
        // one track point per encounter, starting one slot after the start point
        yPos = 1;
        renderList = dungeon.getEnemies();
        for(Entity encounter : renderList) {
            xPos = dungeon.getStartX() + dungeon.getSlotWidth() * yPos + 2;
            renderer.drawTexture(encounterPoint, xPos - encounterPoint.width / 2, 100);
            if (encounter.kind == 3) {
                renderer.drawTexture(chestIcon, xPos, 86);
            } else {
                renderer.drawTexture(monsterIcon, xPos, 86);
            }
            ++yPos;
        }

        // The player marker moves with elapsed progress, and its right edge stays 2 units left of
        // the progress point.
        xPos = dungeon.getStartX() + (int)dungeon.getElapsed() - (playerIcon.width + 2);
        renderer.drawTexture(playerIcon, xPos, 86);
        renderer.drawTexture(heartIcon, 23, 132);
        renderer.drawTexture(shieldIcon, 25, 158);
        renderer.drawTexture(swordIcon, 24, 184);
        renderer.drawTexture(heartIcon, 429, 132);
        renderer.drawTexture(swordIcon, 430, 158);
        // Only one banner is drawn, chosen in this order: action timer, flash timer, state 8,
        // state 10, then state 7 with the score.
        if (dungeon.getActionTimer() > 0) {
            renderer.drawTexture(matchBanner, 145, 149);
        } else if (dungeon.getFlashTimer() > 0) {
            renderer.drawTexture(fightBanner, 127, 149);
        } else if (dungeon.getState() == 8) {
            renderer.drawTexture(defeatBanner, 124, 149);
        } else if (dungeon.getState() == 10) {
            renderer.drawTexture(outOfMovesBanner, 89, 135);
        } else if (dungeon.getState() == 7) {
            renderer.drawTexture(dungeonCompleteBanner, 138, 135);
            textBounds.x = 20;
            textBounds.y = 215;
            textBounds.width = 440;
            textBounds.height = 50;
            textRenderer.draw(1, 1, audio.get("SCORE:") + " " + dungeon.getGold(), 30, textBounds,1, 1, 0.0F, null);
        }

        // Armor and attack are computed with the current blue and green board scores, so the HUD
        // shows values that include matches not yet applied.
        textBounds.x = 55;
        textBounds.y = 130;
        textBounds.width = 50;
        textBounds.height = 25;
        textRenderer.draw(1, 1, String.valueOf(hero.hp), 20, textBounds, 0, 1, 0.0F, null);
        textBounds.y = 156;
        textRenderer.draw(1, 1, String.valueOf(hero.computeArmor(battle.getScoreBlue())), 20, textBounds, 0, 1, 0.0F, null);
        textBounds.y = 182;
        textRenderer.draw(1, 1, String.valueOf(hero.computeAttack(battle.getScoreGreen())), 20, textBounds, 0, 1, 0.0F, null);
        // The monster column appears only while an active monster exists and is alive.
        PurpleSnakeEntity displayed = dungeon.getActiveMonster();
        if (displayed != null && displayed.alive) {
            textBounds.x = 374;
            textBounds.y = 130;
            textRenderer.draw(1, 1, String.valueOf(displayed.hp), 20, textBounds, 2, 1, 0.0F, null);
            textBounds.x = 374;
            textBounds.y = 156;
            textRenderer.draw(1, 1, String.valueOf(displayed.damage), 20, textBounds, 2, 1, 0.0F, null);
        }

        renderer.drawTexture(moneyIcon, 14, 10);
        textBounds.x = 16;
        textBounds.y = 12;
        textBounds.width = 149;
        textBounds.height = 40;
        // The shown gold includes the pending purple score. From 1,000,000 upward the font drops
        // from 30 to 20 to fit the 149-wide box.
        xPos = hero.gold + battle.getScorePurple();
        textRenderer.draw(1, 1, String.valueOf(xPos), xPos >= 1000000 ? 20 : 30, textBounds, 2, 1, 0.0F, null);
        renderer.drawTexture(turnsIcon, 175, 10);
        textBounds.x = 177;
        textBounds.y = 12;
        textBounds.width = 93;
        textBounds.height = 40;
        textRenderer.draw(1, 1, battle.getMovesText(), 30, textBounds, 2, 1, 0.0F, null);
        renderer.drawTexture(mapButton.texture, mapButton.x, mapButton.y);
        Entity selectable = dungeon.getSelected();
        if (selectable != null && selectable.alive) {
            GlyphQuad selectableFrame = resources.getResource(selectable.getFrameDuration());
            renderer.drawTexture(selectableFrame, (int)selectable.posX, (int)selectable.posY);
        }

        // The go icon appears only in dungeon state 6, on the frames the dungeon's blink flag is
        // on.
        if (dungeon.getState() == 6 && dungeon.isBlink()) {
            renderer.drawTexture(goIcon, 344, 194);
        }

        // The status line is placed in a 40-high box directly above the hero, as wide as the
        // hero's frame.
        if (dungeon.getPlayerStatus() != null) {
            textBounds.x = (int)(hero.posX - dungeon.getScrollX());
            textBounds.y = (int)hero.posY - 40;
            textBounds.width = hero.frameWidth;
            textBounds.height = 40;
            textRenderer.draw(1, 1, dungeon.getPlayerStatus(), 20, textBounds, 1, 1, 0.0F, null);
        }

        // The board is clipped to battleArea. Each cell is offset by 39,428, frameX picks its
        // texture, and any positive frameY adds the slime overlay.
        renderer.setClip(battleArea.x, battleArea.y, battleArea.width, battleArea.height);

        for(FrameBounds visualProp : battle.getCellPool()) {
            screenX = (int)visualProp.posX + 39;
            int screenY = (int)visualProp.posY + 428;
            renderer.drawTexture(tileTextures[visualProp.frameX], screenX, screenY);
            if (visualProp.frameY > 0) {
                renderer.drawTexture(slimeTile, screenX, screenY);
            }
        }

        // Board popups use their own box and colour and are clipped to battleArea.
        for(Popup popup : battle.getPopups()) {
            if (popup.visible) {
                textBounds.x = popup.x;
                textBounds.y = popup.y;
                textBounds.width = popup.width;
                textBounds.height = popup.height;
                textRenderer.draw(1, popup.color, popup.text, 30, textBounds, 1, 1, 0.0F, battleArea);
            }
        }

        // Each live particle is tinted with its own colour and alpha.
        for(Particle particle : battle.getParticles()) {
            if (particle.alive) {
                renderer.setColor(particle.red, particle.green, particle.blue, particle.alpha);
                renderer.drawTexture(particleTexture, (int)particle.x, (int)particle.y);
            }
        }

        renderer.end();
        // The potion confirmation takes precedence over the bomb prompt. Both dim the scene box at
        // 75% black and place text in a box inset 10 units on each side.
        if (pendingPotionSlot != -1) {
            textRenderer.flush();
            textBounds.x = 20;
            textBounds.y = 129;
            textBounds.width = 440;
            textBounds.height = 191;
            FillRect.draw(20, 129, 440, 191, 0.0F, 0.0F, 0.0F, 0.75F, renderer);
            textBounds.x = 30;
            textBounds.width = 420;
            textBounds.height = 85;
            textRenderer.draw(1, 1, popupText, 30, textBounds, 1, 1, 0.0F, null);
            renderer.drawTexture(useButton.texture, useButton.x, useButton.y);
            renderer.drawTexture(cancelButton.texture, cancelButton.x, cancelButton.y);
        } else if (battle.isBombArmed()) {
            textRenderer.flush();
            textBounds.x = 20;
            textBounds.y = 129;
            textBounds.width = 440;
            textBounds.height = 191;
            FillRect.draw(20, 129, 440, 191, 0.0F, 0.0F, 0.0F, 0.75F, renderer);
            textBounds.x = 30;
            textBounds.width = 420;
            textBounds.height = 85;
            textRenderer.draw(1, 1, audio.get("TAP A TILE"), 30, textBounds, 1, 1, 0.0F, null);
        }

        // The grid border is drawn last so that it sits above the tiles and any modal box.
        renderer.drawTexture(gridBorder, 31, 420);
    }

    @Override
    public void reset() {
        // Showing the overlay makes update route frames to handleFinishedTap until the transition
        // ends, which then moves IDLE to GAME_OVER.
        sceneManager.showOverlay();
        state = IDLE;
        startTimeMillis = System.currentTimeMillis();
        // One Random seeded from the start time is shared by the dungeon and the board, so the
        // same start time and the same order of calls give the same run.
        Random rng = new Random();
        rng.setSeed(startTimeMillis);
        dungeon.startDungeon(sceneManager.getLevel(), rng);
        battle.start(hero.maxPotions, rng, sceneManager.getLevel());
        turnsLeft = 120;
        pendingPotionSlot = -1;
        game.getSound().playBattleMusic(sceneManager.getLevel(), !sceneManager.isAdShowing());
    }
}
