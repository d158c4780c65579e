/*
 * Battle fighter entity that carries a sword, a shield, up to three potions and two rings, and
 * turns them into attack damage, block points and hp limits. Its battle movement is a numbered
 * state machine advanced once per update call. startAttack or an opponent's return sets the state,
 * update walks the sprite into contact, lands the hit, walks back to targetX, and runs the shaking
 * death sequence that ends in the DEAD animation and shows the Stars. Incoming blows go through
 * absorbDamage or takeDamage, and equipment is saved and restored as XML by item uuid through the
 * Inventory. weapon and shield must be set by loadFromXml or createDefaultEquipment before update,
 * reset, toXml or the bonus methods run.
 */
package app.game.sprites;

import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import app.battle.BattleState;
import app.battle.Inventory;
import app.engine.ServiceLocator;
import app.util.RandomUtil;
import app.util.XmlUtil;

public class Player2 extends Entity {

    public ShortSword weapon;
    public Shield shield;

    public HealthPotion potion1;
    public HealthPotion potion2;
    public HealthPotion potion3;

    public HealthRing ring1;
    public HealthRing ring2;

    /**
     * Starts at 3; a ring with value 12 raises it by one while its bonus is applied.
     */
    public int maxPotions;

    /**
     * Multiplied by the attack input in computeAttack; recalculateBonuses resets it to 0.
     */
    public int weaponSkillBonus;

    /**
     * Multiplied by the armor input in computeArmor; recalculateBonuses resets it to 0.
     */
    public int armorSkillBonus;

    /**
     * Flat armor added by computeArmor, rebuilt from both rings in recalculateBonuses.
     */
    public int ringBonus;

    public int hp;

    public int maxHp;

    /**
     * Set by startAttack and dealt once on contact in update or hitOpponent.
     */
    public int damage;

    /**
     * Armor pool set by startAttack that absorbDamage consumes before hp.
     */
    public int blockPoints;

    /**
     * Passed to BattleState.applyEffect whenever this player hits an opponent.
     */
    public int slot;

    /**
     * Forces the death sequence in takeDamage and hitOpponent even when hp is still above zero.
     */
    public boolean dead;

    public int gold;

    /**
     * Always uses the player_blue sprite and starts at 20 of 20 hp with room for 3 potions.
     */
    public Player2(ServiceLocator serviceLocator) {
        super("player_blue", serviceLocator);
        kind = 0;
        maxHp = 20;
        hp = 20;
        maxPotions = 3;
    }


    @Override
    public String getType() {
        return "player_blue";
    }

    @Override
    public void update() {
        switch(state) {
            case 0:
                break;
            // State 1 waits out the countdown, then walks right 8 pixels a frame until its right
            // edge reaches the active monster, snaps to contact, deals damage once and switches to
            // state 2 to walk back.
            case 1:
                --countdown;
                if (countdown <= 0) {
                    PurpleSnakeEntity monster = game.getBattleState().getActiveMonster();
                    if (posX + frameWidth < monster.posX) {
                        posX += 8f;
                        if (posX + frameWidth >= monster.posX) {
                            posX = monster.posX - frameWidth;
                            game.getBattleState().showDamage(damage, monster);
                            monster.hp -= damage;
                            // Picks one of five hit sounds; any result above 3 falls to the last
                            // one.
                            int random = RandomUtil.nextInt(5);
                            switch(random) {
                                case 0:
                                    game.getSound().playSound("sound/giant1.mp3");
                                    break;
                                case 1:
                                    game.getSound().playSound("sound/giant2.mp3");
                                    break;
                                case 2:
                                    game.getSound().playSound("sound/giant3.mp3");
                                    break;
                                case 3:
                                    game.getSound().playSound("sound/giant4.mp3");
                                    break;
                                default:
                                    game.getSound().playSound("sound/giant5.mp3");

                            }
                            // A monster at zero hp or below is clamped to 0 and given a 45-frame
                            // countdown.
                            if (monster.hp <= 0) {
                                monster.countdown = 45;
                                monster.hp = 0;
                            }
                            state = 2;
                        }
                    }
                }
                break;
            // State 8 lunges at the other player: after the countdown it moves 8 pixels a frame
            // toward the opponent from whichever side it stands and stops flush against the
            // opponent's frame edge before hitting.
            case 8:
                --countdown;
                if (countdown <= 0) {
                    Player2 opponent = game.getBattleState().getOpponent(this);
                    BattleState battle = game.getBattleState();
                    if (posX + frameWidth < opponent.posX) {
                        posX += 8f;
                        // Snapping keeps the 8-pixel step from overlapping; a right edge at 95
                        // against an opponent at 100 steps to 103, then is set back so the edge
                        // sits at 100.
                        if (posX + frameWidth >= opponent.posX) {
                            posX = opponent.posX - frameWidth;
                            hitOpponent(battle, opponent);
                        }
                    } else {
                        posX -= 8f;
                        if (posX <= opponent.posX + opponent.frameWidth) {
                            posX = opponent.posX + opponent.frameWidth;
                            hitOpponent(battle, opponent);
                        }
                    }
                }
                break;
            // States 2 and 9 walk 8 pixels a frame back to targetX and end in state 3; from state
            // 9 an opponent idling in state 0 is switched to state 8 so it lunges in turn.
            case 2:
            case 9:
                if (posX > targetX) {
                    posX -= 8f;
                    if (posX <= targetX) {
                        if (state == 9) {
                            Entity monster = game.getBattleState().getOpponent(this);
                            if (monster.state == 0) {
                                monster.state = 8;
                            }
                        }
                        state = 3;
                    }
                } else if (posX < targetX) {
                    posX += 8f;
                    if (posX >= targetX) {
                        if (state == 9) {
                            Entity monster = game.getBattleState().getOpponent(this);
                            if (monster.state == 0) {
                                monster.state = 8;
                            }

                        }
                        state = 3;
                    }
                }
                break;
            // States 4 and 6 shake the sprite: every third countdown tick it jumps to 3 pixels on
            // the other side of targetX, so it alternates sides.
            case 4:
            case 6:
                --countdown;
                if (countdown % 3 == 0) {
                    if (posX < targetX) {
                        posX = targetX + 3;
                    } else {
                        posX = targetX - 3;
                    }
                }
                if (countdown <= 0) {
                    game.getSound().stopMusic();
                    // frameWidth is read before and after the DEAD animation is set, so a frame of
                    // a different width stays centered on targetX; the bottom is then placed at y
                    // 297.
                    posX = targetX + (frameWidth / 2);
                    setAnimation("DEAD");
                    weapon.setAnimation("DEAD");
                    shield.setAnimation("DEAD");
                    posX -= frameWidth / 2;
                    posY = (297 - frameHeight);
                    // The shake from state 4 ends in state 5 and the one from die (state 6) in
                    // state 7; either way the Stars become alive.
                    if (state == 4) {
                        state = 5;
                    } else {
                        state = 7;
                    }
                    game.getBattleState().getStars().alive = true;
                }
                break;
            // States 3, 5 and 7, like 0, do no movement and only advance animations.
            case 3:
            case 5:
            case 7:
        }
        // Animation advances in every state, and the equipment sprites are updated after the body.
        advanceFrame();
        weapon.update();
        shield.update();
    }

    // Applies this player's attack to the opponent once contact is made.
    private void hitOpponent(BattleState battle, Player2 opponent) {
        // Damage is shown and the slot effect applied before hp drops; zero damage plays a clang
        // instead of a hit sound.
        battle.showDamage(damage, opponent);
        battle.applyEffect(slot, opponent);
        opponent.hp -= damage;
        if (damage == 0) {
            game.getSound().playSound("sound/351372__wilhellboy__lightringingclang.mp3");
        } else {
            game.getSound().playRandomHit();
        }
        // A beaten or dead opponent gets hp 0 and a 120-frame state 4 shake at its current x, and
        // this player walks back in state 9 either way.
        if (opponent.hp <= 0 || opponent.dead) {
            opponent.hp = 0;
            opponent.targetX = (int) opponent.posX;
            opponent.countdown = 120;
            opponent.state = 4;
            game.getSound().playGameOver();
        }
        state = 9;
    }

     /**
      * Only a case-insensitive HP key is used; it sets current hp without checking maxHp.
      */
     @Override
     public void applyProperties(Map<String, String> map) {
         Set<String> keys = map.keySet();
         for(String key : keys) {
             if(key.equalsIgnoreCase("HP")) {
                 hp = Integer.parseInt(map.get(key));
             }
         }
     }

    /**
     * Adds value up to maxHp and shows it as negative damage; the full value is shown even when
     * capped, so hp 18 of 20 healed by 5 ends at 20 but shows -5.
     */
    public void heal(int value) {
        hp += value;
        if (hp > maxHp) {
            hp = maxHp;
        }
        BattleState gameState = game.getBattleState();
        gameState.showDamage(-value, this);
    }

    /**
     * Adds (true) or removes (false) a ring's effect: ring values 0 to 4 change maxHp by 5 to 25
     * in steps of 5, value 12 changes maxPotions by one, any other value does nothing. A removal
     * must match an earlier add, and hp is not clamped here.
     */
    public void applyRingBonus(HealthRing ring, boolean value) {
        switch(ring.value) {
            case 0:
                maxHp += (value ? 5 : -5);
                break;
            case 1:
                maxHp += (value ? 10 : -10);
                break;
            case 2:
                maxHp += (value ? 15 : -15);
                break;
            case 3:
                maxHp += (value ? 20 : -20);
                break;
            case 4:
                maxHp += (value ? 25 : -25);
                break;
            case 12:
                maxPotions += (value ? 1 : -1);
        }
    }

    /**
     * Armor is value times (armorSkillBonus plus shield value) plus the flat ringBonus; value 3,
     * skill 0, shield 1 and ring bonus 10 give 13.
     */
    public int computeArmor(int value) {
        int amount = value * armorSkillBonus;
        int amount2 = value * shield.value;
        return amount + amount2 + ringBonus;
    }

    /**
     * Attack is value times (weaponSkillBonus plus weapon value); with skill 0 and a value-1
     * sword, value 4 gives 4.
     */
    public int computeAttack(int value) {
        int amount = value * weaponSkillBonus;
        int amount2 = value * weapon.value;
        return amount + amount2;
    }

    /**
     * Restores full hp and clears gold, damage, block points and dead, placing the sprite 147
     * pixels right of the scroll offset with its bottom at y 297.
     */
    public void reset() {
        posX = game.getBattleState().getScrollX() + 147.0F;
        state = 0;
        hp = maxHp;
        gold = 0;
        damage = 0;
        blockPoints = 0;
        dead = false;
        setAnimation("DEFAULT");
        weapon.setAnimation("DEFAULT");
        shield.setAnimation("DEFAULT");
        posY = (297 - frameHeight);
    }

    /**
     * Starts the 120-frame shake at the current position in state 6, which ends in state 7 rather
     * than the state 5 that takeDamage leads to.
     */
    public void die() {
        hp = 0;
        targetX = (int) posX;
        countdown = 120;
        state = 6;
        game.getSound().playGameOver();
    }

    /**
     * Reports whether either ring has the value tied to the queried effect: 1 to ring value 5, 2
     * to 7, 3 to 6, 4 to 8; any other query gives false.
     */
    public boolean hasRingEffect(int value) {
        if(value == 1) {
            if(ring1 != null && ring1.value == 5) {
                return true;
            }
            if(ring2 != null && ring2.value == 5) {
                return true;
            }
        }
        if(value == 2) {
            if(ring1 != null && ring1.value == 7) {
                return true;
            }
            if(ring2 != null && ring2.value == 7) {
                return true;
            }
        }
        if(value == 3) {
            if(ring1 != null && ring1.value == 6) {
                return true;
            }
            if(ring2 != null && ring2.value == 6) {
                return true;
            }
        }
        if(value == 4) {
            if(ring1 != null && ring1.value == 8) {
                return true;
            }
            if(ring2 != null && ring2.value == 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a value-1 sword and shield and adds both to the inventory, replacing both fields
     * even if only one was missing.
     */
    public void createDefaultEquipment() {
        this.weapon = new ShortSword("short_sword_brown", game);
        weapon.value = 1;

        this.shield = new Shield("triangle_shield_red", game);
        shield.value = 1;

        Inventory gameState = game.getInventory();
        gameState.addItem(weapon);
        gameState.addItem(shield);
    }

    /**
     * Loads the sprite named in the XML, then resolves each equipment uuid through the inventory;
     * a uuid naming an item of another class makes its cast throw ClassCastException.
     */
    public void loadFromXml(Element node) {
        String name = XmlUtil.getText("name", node);
        this.load(name);

        Inventory gameState = game.getInventory();

        String weapon_uuid = XmlUtil.getText("weapon", node);
        String shield_uuid = XmlUtil.getText("shield", node);
        String potion1_uuid = XmlUtil.getText("potion_1", node);
        String potion2_uuid = XmlUtil.getText("potion_2", node);
        String potion3_uuid = XmlUtil.getText("potion_3", node);
        String ring1_uuid = XmlUtil.getText("ring_1", node);
        String ring2_uuid = XmlUtil.getText("ring_2", node);

        weapon = (ShortSword) gameState.findItem(weapon_uuid);
        shield = (Shield) gameState.findItem(shield_uuid);
        potion1 = (HealthPotion) gameState.findItem(potion1_uuid);
        potion2 = (HealthPotion) gameState.findItem(potion2_uuid);
        potion3 = (HealthPotion) gameState.findItem(potion3_uuid);
        ring1 = (HealthRing) gameState.findItem(ring1_uuid);
        ring2 = (HealthRing) gameState.findItem(ring2_uuid);

        // A missing sword or shield falls back to defaults so update and toXml always have both to
        // use.
        if(weapon == null || shield == null) {
            this.createDefaultEquipment();
        }
        // Ring maxHp and potion bonuses are added here, so unequipping a ring needs
        // applyRingBonus(ring, false) to undo them.
        if (ring1 != null) {
            applyRingBonus(ring1, true);
        }
        if (ring2 != null) {
            applyRingBonus(ring2, true);
        }
    }

    /**
     * Adds gold, precomputes damage and block points, and arms a 45-frame countdown; a zero
     * weaponValue goes straight to state 3, otherwise state 1 starts the attack walk.
     */
    public void startAttack(int weaponValue, int shieldValue, int goldValue) {
        gold += goldValue;
        damage = computeAttack(weaponValue);
        blockPoints = computeArmor(shieldValue);
        countdown = 45;
        if (weaponValue == 0) {
            state = 3;
        } else {
            state = 1;
        }
    }

    /**
     * Resets skill bonuses to 0 and rebuilds ringBonus from both rings (value 9 adds 5, 10 adds
     * 10, 11 adds 25), so rings 9 and 11 give 30; it also returns to idle state 0.
     */
    public void recalculateBonuses() {
        setAnimation("default");
        weapon.setAnimation("default");
        shield.setAnimation("default");
        armorSkillBonus = 0;
        weaponSkillBonus = 0;
        ringBonus = 0;
        if (ring1 != null) {
           switch(ring1.value) {
               case 9:
                   ringBonus += 5;
                   break;
               case 10:
                   ringBonus += 10;
                   break;
               case 11:
                   ringBonus += 25;
                   break;
           }
        }
        if (ring2 != null) {
            switch(ring2.value) {
                case 9:
                    ringBonus += 5;
                    break;
                case 10:
                    ringBonus += 10;
                    break;
                case 11:
                    ringBonus += 25;
                    break;
            }
        }
        state = 0;
    }

    /**
     * Block points soak damage first and only the excess reaches hp and gold: 5 block points
     * against 8 damage leave -3, so 3 is shown, 3 gold is deducted, hp drops by 3 and blockPoints
     * resets to 0.
     */
    public void absorbDamage(int damage) {
        blockPoints -= damage;
        if (blockPoints < 0) {
            BattleState gameState = game.getBattleState();
            gameState.showDamage(-blockPoints, this);
            gameState.deductGold((-blockPoints));
            hp += blockPoints;
            blockPoints = 0;
            game.getSound().playRandomHit();
            if (hp <= 0) {
                hp = 0;
                targetX = (int) posX;
                countdown = 120;
                state = 4;
                game.getSound().playGameOver();
            }
        } else {
            // A fully blocked hit shows 0 and plays the clang sound.
            BattleState gameState = game.getBattleState();
            gameState.showDamage(0, this);
            game.getSound().playSound("sound/351372__wilhellboy__lightringingclang.mp3");
        }
    }

    /**
     * Unlike absorbDamage, ignores block points: the full damage is shown, deducted as gold and
     * taken from hp.
     */
    public void takeDamage(int damage) {
        BattleState gameState = game.getBattleState();
        gameState.showDamage(damage, this);
        gameState.deductGold(damage);
        hp -= damage;
        if (hp <= 0 || dead) {
            hp = 0;
            targetX = (int) posX;
            countdown = 120;
            state = 4;
            game.getSound().playGameOver();
        }
    }

    /**
     * Writes the name and the weapon and shield uuids, plus each potion or ring only when present,
     * using the tags loadFromXml reads.
     */
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<player>");
        sb.append("<name>");
        sb.append(name);
        sb.append("</name>");
        sb.append("<weapon>");
        sb.append(weapon.uuid);
        sb.append("</weapon>");
        sb.append("<shield>");
        sb.append(shield.uuid);
        sb.append("</shield>");
        if (potion1 != null) {
            sb.append("<potion_1>");
            sb.append(potion1.uuid);
            sb.append("</potion_1>");
        }
        if (potion2 != null) {
            sb.append("<potion_2>");
            sb.append(potion2.uuid);
            sb.append("</potion_2>");
        }
        if (potion3 != null) {
            sb.append("<potion_3>");
            sb.append(potion3.uuid);
            sb.append("</potion_3>");
        }
        if (ring1 != null) {
            sb.append("<ring_1>");
            sb.append(ring1.uuid);
            sb.append("</ring_1>");
        }
        if (ring2 != null) {
            sb.append("<ring_2>");
            sb.append(ring2.uuid);
            sb.append("</ring_2>");
        }
        sb.append("</player>");
        return sb.toString();
    }

    /**
     * Switches the body and both equipment sprites to the walk animation together, as update
     * advances all three.
     */
    public void startWalking() {
        setAnimation("walk");
        weapon.setAnimation("walk");
        shield.setAnimation("walk");
    }

}
