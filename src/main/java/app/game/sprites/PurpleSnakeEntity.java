/*
 * Enemy that lunges at the player once, returns to its place and carries one randomly chosen
 * reward. Properties set hp, damage, an optional special effect with a percent chance, and
 * weighted TREASURE entries, and a single roll made while loading selects the reward. activate
 * sets state 1. While hp is positive, state 1 moves the snake left to the player's right edge to
 * hit, state 2 walks it back to targetX, and state 3 only animates. Once hp is 0 or below, it
 * shakes around targetX until countdown runs out and then clears alive.
 */
package app.game.sprites;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.battle.ShopCatalog;
import app.engine.ServiceLocator;
import app.util.RandomUtil;

public class PurpleSnakeEntity extends Entity {

    /**
     * Read from the HP property; at 0 or below, update switches to the dying shake.
     */
    public int hp;

    public int damage;

    public int specialChance;

    public int specialId;

    /**
     * Chosen while loading; it stays null when the roll falls in no treasure slice.
     */
    public Entity reward;

    public PurpleSnakeEntity(String name, ServiceLocator game) {
        super(name, game);
        this.kind = 1;
    }

    @Override
    public void update() {
        // This counts down on every update in every state. Because activate sets it to 0, the
        // approach in state 1 starts on the next update.
        this.countdown -= 1;
        if(hp <= 0) {
            // shake around the target position until the countdown runs out
            if(this.countdown % 3 == 0) {
                // The snake jumps to the other side of targetX by 3: a position left of the target
                // goes to targetX+3, otherwise to targetX-3. Java's % also gives 0 for negative
                // multiples of 3, so the shake continues below zero.
                this.posX = this.targetX + (this.posX < this.targetX ? 3 : -3);
            }
            // If countdown was already at or below zero when hp dropped, alive clears on that
            // first update.
            if(this.countdown <= 0F) {
                this.alive = false;
            }
        } else {
            switch (state) {
                case 1:
                    if(this.countdown <= 0F) {
                        Player2 player2 = this.game.getPlayer();
                        // The snake moves only while its left edge is right of the player's right
                        // edge. Overshooting clamps it to contact; for example, from x 110 with
                        // the player's edge at 105 it moves to 102 and is clamped to 105.
                        if(this.posX > player2.posX + player2.frameWidth) {
                            this.posX -= 8f;
                            if(this.posX <= player2.posX + player2.frameWidth) {
                                this.posX = player2.posX + player2.frameWidth;
                                game.getPlayer().absorbDamage(damage);
                                // A specialId of 0 disables the special; otherwise the board's
                                // roll out of 100 must fall below specialChance.
                                if(specialId != 0 && game.getBattleState().getBoard().nextRandom(100) < specialChance) {
                                    // A player ring with the same id blocks the effect, and status
                                    // -1 is shown instead.
                                    if(player2.hasRingEffect(specialId)) {
                                        game.getBattleState().showStatus(-1, false);
                                    } else {
                                        game.getBattleState().showStatus(specialId, false);
                                        game.getBattleState().getBoard().activateSpecial(specialId);
                                    }
                                }
                                // State 2 stops any further approach, so damage is dealt once per
                                // activation.
                                this.state = 2;
                            }
                        }
                    }
                    break;
                case 2:
                    // The snake walks right by 8 per update and clamps at targetX. If it already
                    // stands at or right of targetX, it stays in state 2 and never reaches state
                    // 3.
                    if(this.posX < targetX) {
                        this.posX += 8f;
                        if(this.posX >= targetX)
                        {
                            this.posX = targetX;
                            this.state = 3;
                        }
                    }
                    break;
            }
        }
        advanceFrame();
    }

    @Override
    public String getType() {
        return "purple_snake";
    }

    @Override
    public void applyProperties(Map<String, String> properties)
    {
        // This is one roll per snake, drawn before any keys are read and used later to pick the
        // treasure.
        int roll = RandomUtil.nextInt(100);

        List<Treasure> treasureList = new ArrayList<Treasure>();
        int count = 0;
        Iterator<String> iterator = properties.keySet().iterator();
        while(iterator.hasNext())
        {
            // HP, DAMAGE, SPECIAL and SPECIAL_CHANCE match case-insensitively, while treasure keys
            // need the exact upper-case TREASURE prefix. Other keys are ignored, and a bad number
            // throws NumberFormatException.
            String key = iterator.next();
            if(key.equalsIgnoreCase("HP")) {
                this.hp = Integer.parseInt(properties.get(key));
            } else if(key.equalsIgnoreCase("DAMAGE")) {
                this.damage = Integer.parseInt(properties.get(key));
            } else if(key.equalsIgnoreCase("SPECIAL")) {
                this.specialId = Integer.parseInt(properties.get(key));
            } else if(key.equalsIgnoreCase("SPECIAL_CHANCE")) {
                this.specialChance = Integer.parseInt(properties.get(key));
            } else if(key.startsWith("TREASURE")) {
                // each treasure occupies a consecutive slice of the 0..99 roll
                Treasure treasure = new Treasure(properties.get(key));
                // Slices follow the map's key order. For example, amounts of 30 and 50 give slices
                // 0-29 and 30-79, so a roll of 85 matches neither and the reward stays null.
                treasure.rollStart = count;
                treasure.rollEnd = count + treasure.amount;
                count += treasure.amount;
                treasureList.add(treasure);
            }
        }

        ShopCatalog catalog = game.getShopCatalog();

        // The slices never overlap, so at most one treasure matches the roll.
        for (Treasure treasure : treasureList) {
            if(roll >= treasure.rollStart && roll < treasure.rollEnd) {
                // Types 5 to 7 copy the treasure's count into the reward's value. Type 8 builds a
                // random potion without setting a value, and any other type leaves the reward
                // unchanged.
                switch (treasure.type) {
                    case 5:
                        this.reward = new MoneyEntity(game);
                        this.reward.value = treasure.count;
                        break;
                    case 6:
                        this.reward = new ShortSword(catalog.randomWeapon(), game);
                        this.reward.value = treasure.count;
                        break;
                    case 7:
                        this.reward = new Shield(catalog.randomShield(), game);
                        this.reward.value = treasure.count;
                        break;
                    case 8:
                        this.reward = new HealthPotion(catalog.randomPotion(), game);
                        break;
                }
            }
        }

    }

    /**
     * Starts the attack with countdown 0 so that movement begins on the next update.
     */
    public void activate() {
        this.state = 1;
        this.countdown = 0;
    }

}
