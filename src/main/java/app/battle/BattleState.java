/*
 * Holds the whole state of a dungeon run and of a two-hero battle, and moves it frame by frame
 * through an integer state code. startDungeon reads an encounter list from a dungeon data file,
 * places the enemies 540 pixels apart with setEnemies, resets the scenery and heroes, and sets
 * state 6. From there, advanceEnemy and advanceScroll carry the camera to each encounter, where it
 * enters a monster fight (state 2) or a chest (state 4). checkCombat and update then move through
 * the fight, the item drop and back to the walk, until advanceEnemy ends the run in state 7. The
 * apply* methods read split string arrays of numbers for the two-hero mode, whose frames run
 * through updateBattleFrame.
 */
package app.battle;

import app.crash.CrashReportException;
import app.engine.ServiceLocator;
import app.game.sprites.BarrelEntity;
import app.game.sprites.ChestEntity;
import app.game.sprites.DamageDecorationEntity;
import app.game.sprites.DoorEntity;
import app.game.sprites.Entity;
import app.game.sprites.HealthPotion;
import app.game.sprites.PillarEntity;
import app.game.sprites.Player2;
import app.game.sprites.PurpleSnakeEntity;
import app.game.sprites.Shield;
import app.game.sprites.ShortSword;
import app.game.sprites.Stars;
import app.game.sprites.TreasureChestEntity;
import app.util.Audio;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class BattleState {
    private final Board board;
    private final ServiceLocator host;

    private final Player2 player;
    private final Player2 heroLeft;
    private final Player2 heroRight;

    private final Entity[] pillars;
    private final Entity[] barrels;
    private final Entity[] doors;

    private final DamageText damageText;
    /**
     * Fixed pool of 100 decorations created once. Only entries with hitFlash set are updated, and
     * reset clears that flag on every entry.
     */
    private final DamageDecorationEntity[] effects;
    private final Stars stars;

    /**
     * Replaced on each dungeon load by setEnemies and indexed by enemyIndex. reset sets that index
     * to -1, so advanceEnemy must run before advanceScroll reaches stopX and reads the array.
     */
    private Entity[] enemies;

    private String playerStatus;
    private String enemyStatus;

    private boolean blink;

    /**
     * Grows by slotWidth/180 on each scroll step and is snapped to scrollStep when the camera
     * stops, so it tracks progress in slot-width units.
     */
    private float elapsed;
    private float scrollX;

    private float bgX, bgY;

    private int startX;
    private int turn;
    private int slotWidth;
    private int scrollStep;
    private int enemyIndex;
    private int flashTimer;
    private int stepCount;
    private int gold;
    /**
     * Flow code read by callers through getState. Values used here run from 0 to 12, for example 2
     * for a monster round, 4 for a chest or dropped reward, 6 after an encounter and 7 after the
     * last one.
     */
    private int state;
    /**
     * Shared countdown for scrollBackground and blinkTick. advanceEnemy sets it to 300 at the end
     * of a run, and the post-encounter paths set it to 15.
     */
    private int timer;
    /**
     * Rounds fought in the current encounter. It is set to 1 when the camera stops, raised by
     * checkCombat on each new round, and lowered in advanceEnemy before the gold penalty is taken.
     */
    private int waveCount;
    /**
     * Scroll position of the next encounter. It grows by 540 per encounter, the same spacing
     * setEnemies uses between enemies.
     */
    private int stopX;
    private int actionTimer;
    private int playerStatusTimer;
    private int enemyStatusTimer;

    private Entity selected;
    private PurpleSnakeEntity activeMonster;
    private ChestEntity activeChest;

    /**
     * Both are 7 rows by 8 columns. applyGridState fills gridTemplate, and only copyGrid moves its
     * values into grid, the array callers read.
     */
    private final int[][] grid;
    private final int[][] gridTemplate;

    public BattleState(Board board, ServiceLocator host) {
        this.board = board;
        this.host = host;

        // The local player comes from the host and is not created here. Its state therefore
        // carries over between battles, apart from what reset restores.
        this.player = host.getPlayer();
        this.heroLeft = new Player2(host);
        this.equipStartingGear(this.heroLeft);
        this.heroRight = new Player2(host);
        this.equipStartingGear(this.heroRight);
        this.stars = new Stars(host);

        this.pillars = new Entity[3];
        this.doors = new Entity[3];
        this.barrels = new Entity[3];

        this.damageText = new DamageText();

        this.effects = new DamageDecorationEntity[100];

        for (int i = 0; i < this.effects.length; i++) {
            this.effects[i] = new DamageDecorationEntity(host);
        }

        for (int i = 0; i < this.pillars.length; i++) {
            this.pillars[i] = new PillarEntity(host);
        }

        for (int i = 0; i < this.barrels.length; i++) {
            this.barrels[i] = new BarrelEntity(host);
        }

        // Bounded by barrels.length, so barrels and doors must keep the same length.
        for (int i = 0; i < this.barrels.length; i++) {
            this.doors[i] = new DoorEntity(host);
        }

        this.grid = new int[7][];
        this.gridTemplate = new int[7][];
        for (int i = 0; i < 7; i++) {
            this.grid[i] = new int[8];
            this.gridTemplate[i] = new int[8];
        }
    }

    /**
     * Restores scenery, heroes and counters for a new run. It does not touch enemies, gold or the
     * grid.
     */
    private void reset() {
        for (DamageDecorationEntity effect: this.effects) {
            effect.hitFlash = false;
        }

        this.scrollX = 0f;
        this.bgX = 0f;
        this.bgY = 0f;

        this.player.reset();
        this.player.targetX = (int) this.player.posX;

        this.heroLeft.reset();
        this.heroLeft.targetX = (int) this.heroLeft.posX;

        this.heroRight.reset();
        // Centres the right hero on x = 305. A 40-pixel frame, for example, gives posX = 285.
        this.heroRight.posX = 305f - (this.heroRight.frameWidth / 2);
        this.heroRight.targetX = (int) this.heroRight.posX;

        // -1 means no encounter is active yet. The first advanceEnemy call moves the index to 0.
        this.enemyIndex = -1;
        this.turn = -1;
        this.playerStatus = null;
        this.enemyStatus = null;

        this.actionTimer = 0;
        this.flashTimer = 0;

        this.stars.alive = false;
        this.waveCount = 1;
        this.stepCount = 0;

        for (int i = 0; i < this.pillars.length; i++) {
            // Pillars repeat every 304 pixels from 66 (66, 370, 674) and stand on the line y =
            // 283.
            this.pillars[i].posX = i * 304 + 66f;
            this.pillars[i].posY = 283f - this.pillars[i].frameHeight;
        }

        for (int i = 0; i < this.barrels.length; i++) {
            // Barrels sit at 290, 1202 and 2114. Doors sit at 198, 806 and 1414.
            this.barrels[i].posX = i * 912 + 290f;
            this.barrels[i].posY = 220f;
        }

        for (int i = 0; i < this.doors.length; i++) {
            this.doors[i].posX = i * 608 + 198f;
            this.doors[i].posY = 169f;
        }
    }

    /**
     * Builds the encounter list from a line-based file. Directive lines set counts and the money
     * value; once a MONSTERS line has been read, every other line adds a monster named by its
     * first token. names holds 10 entries, so the file may list at most 10 monster lines.
     */
    private void loadDungeon(int dungeonLevel, Random random) throws CrashReportException {
        String[] names = new String[10];

        List<Entity> list = new ArrayList<>();
        this.selected = null;
        this.host.getInventory().clearPending();
        // Clears the selection and pending inventory first, so nothing from the previous dungeon
        // can be collected after the load.
        String dungeonData = this.host.getFileReader().read("data/dungeon/" + dungeonLevel + ".dat");

        String[] lines = dungeonData.split("\n");

        int chests = 0;
        int money = 0;
        int bossChests = 0;

        int nameIndex = 0;
        int encounters = 1;

        boolean parseMonsters = false;

        for (String line: lines) {
            String[] tokens = line.split(" ");
            if (tokens[0].equals("THEME")) {
                // ignored
            } else if (tokens[0].equals("BOSS_CHESTS")) {
                bossChests = Integer.parseInt(tokens[1]);
            } else if (tokens[0].equals("CHESTS")) {
                chests = Integer.parseInt(tokens[1]);
            } else if (tokens[0].equals("ENCOUNTERS")) {
                encounters = Integer.parseInt(tokens[1]);
            } else if (tokens[0].equals("MONSTERS")) {
                parseMonsters = true;
            } else if (tokens[0].equals("TREASURES")) {
               // Only the "money" treasure is read. Its amount becomes the value of every chest
               // and treasure chest built below.
               if (tokens[1].equals("money")) {
                   money = Integer.parseInt(tokens[2]);
               }
            } else if (parseMonsters) {
                names[nameIndex] = tokens[0];
                list.add(new PurpleSnakeEntity(names[nameIndex], this.host));
                nameIndex += 1;
            }
        }

        for (int i = 0; i < chests; i++) {
            ChestEntity chest = new ChestEntity(money, this.host);
            chest.value = money;
            list.add(chest);
        }

        for (int i = 0; i < bossChests; i++) {
            TreasureChestEntity treasureChest = new TreasureChestEntity(money, this.host);
            list.add(treasureChest);
        }

        // Fill the rest
        int currentLen = list.size();
        // Pads the list with random listed monsters until it holds encounters entries. If chests
        // and monsters already reach that count, nothing is added. Padding needs at least one
        // monster line, because Random.nextInt(0) throws.
        for (int i = currentLen; i < encounters; i++) {
            int idx = random.nextInt(nameIndex);
            list.add(new PurpleSnakeEntity(names[idx], this.host));
        }

        Collections.shuffle(list, random);
        // Scans from the end for the last kind-3 entity and swaps it into slot encounters - 1. For
        // example, with encounters = 5 and the only kind-3 entry at index 1, it moves to index 4.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).kind == 3) {
                if (i != encounters - 1) {
                    Collections.swap(list, i, encounters - 1);
                }
                break;
            }
        }

        this.setEnemies(list.toArray(new Entity[0]));
        // Starting gold is 750 per entry; six entries start the run at 4500. Later penalties and
        // bonuses adjust it.
        this.gold = list.size() * 750;
    }

    public void startDungeon(int dungeonLevel, Random random) {
        // Levels start at 0 here but files start at 1, so level 0 reads data/dungeon/1.dat.
        dungeonLevel += 1;

        try {
            this.loadDungeon(dungeonLevel, random);
        } catch (CrashReportException e) {
            // Turns the checked load failure into an unchecked one, so callers do not have to
            // declare it.
            throw new RuntimeException(e);
        }
        // reset runs after the load and sets enemyIndex back to -1 for the new enemy list.
        this.reset();

        this.state = 6;
        this.elapsed = 0f;
        // scrollX is 0 after reset, so stopX starts at 0 until advanceEnemy adds the first 540.
        this.stopX = (int) this.scrollX;
        this.scrollStep = 0;
    }

    public void equipStartingGear(Player2 player) {
        player.weapon = new ShortSword("short_sword_brown", this.host);
        player.weapon.value = 1;

        player.shield = new Shield("triangle_shield_red", this.host);
        player.shield.value = 1;
    }

    public void advanceScroll() {
        // Over one 540-pixel leg at 3 pixels per call (180 calls), elapsed grows by exactly
        // slotWidth. With 3 enemies, slotWidth = 113, which is about 0.628 per call.
        final float INTERVAL = (1f/180f) * this.slotWidth;
        this.bgX -= 3f;
        this.bgY -= 3f;
        this.scrollX += 3f;
        // Keeps the player 147 pixels right of the camera while walking.
        this.player.posX = this.scrollX + 147f;
        this.elapsed += INTERVAL;

        // Clamps any overshoot to stopX, then starts the encounter at enemyIndex.
        if (this.scrollX >= this.stopX) {
            this.scrollX = this.stopX;
            this.player.posX = this.scrollX + 147f;
            this.player.targetX = (int) this.player.posX;
            this.elapsed = this.scrollStep;
            this.waveCount = 1;
            // Kind 1 starts a monster round. Any other kind is cast to ChestEntity, so every
            // non-monster entry must be one.
            if (this.enemies[this.enemyIndex].kind == 1) {
                this.activeMonster = (PurpleSnakeEntity) this.enemies[this.enemyIndex];
                this.actionTimer = 30;
                this.board.resetRound();
                this.state = 2;
            } else {
                this.activeChest = (ChestEntity) this.enemies[this.enemyIndex];
                this.enemies[this.enemyIndex].state = 1;
                this.state = 4;
            }
            this.player.recalculateBonuses();
        }
    }

    /**
     * data[2] to data[4] are potion ids for the left hero's three slots, and -1 leaves a slot
     * empty. The whole array is then passed to the board.
     */
    public void applyRemoteState(String[] data) {
        ShopCatalog catalog = this.host.getShopCatalog();

        int potion1Id = Integer.parseInt(data[2]);
        int potion2Id = Integer.parseInt(data[3]);
        int potion3Id = Integer.parseInt(data[4]);

        this.heroLeft.potion1 = potion1Id == -1 ? null :
                new HealthPotion(catalog.potionId(potion1Id), this.host);
        this.heroLeft.potion2 = potion2Id == -1 ? null :
                new HealthPotion(catalog.potionId(potion2Id), this.host);
        this.heroLeft.potion3 = potion3Id == -1 ? null :
                new HealthPotion(catalog.potionId(potion3Id), this.host);

        this.board.loadSave(data);
    }

    /**
     * Codes 1 to 6 map to labels; any other value, including 0 and negatives, shows RESIST. The
     * label stays for 45 frames on the side chosen by targetRightHero.
     */
    public void showStatus(int effect, boolean targetRightHero) {
        final Audio renderer = this.host.getAudio();
        final String cachedText;

        if (effect == 1) {
            cachedText = renderer.lookup("POISON");
        } else if (effect == 2) {
            cachedText = renderer.lookup("SLOW");
        } else if (effect == 3) {
            cachedText = renderer.lookup("SLIME");
        } else if (effect == 4) {
            cachedText = renderer.lookup("NULLIFY");
        } else if (effect == 5) {
            cachedText = renderer.lookup("DAMAGE REDUCTION");
        } else if (effect == 6) {
            cachedText = renderer.lookup("BLOCK REDUCTION");
        } else {
            cachedText = renderer.lookup("RESIST");
        }

        if (targetRightHero) {
            this.enemyStatus = cachedText;
            this.enemyStatusTimer = 45;
        } else {
            this.playerStatus = cachedText;
            this.playerStatusTimer = 45;
        }
    }

    public void setEnemies(Entity[] enemies) {
        this.enemies = enemies;
        // Divides 452 pixels into enemies + 1 slots. For 3 enemies, slotWidth = 113 and startX =
        // 56 + 14 = 70.
        this.slotWidth = 452 / (enemies.length + 1);
        this.startX = (this.slotWidth / 2) + 14;
        final int MARGIN = 540;
        int x = MARGIN;

        // Enemy k is centred on 540 * (k + 1) + 305. When the camera stops at that enemy's stopX,
        // it appears centred at screen x = 305, with its feet on y = 297.
        for (Entity enemy: enemies) {
            enemy.posX = x + 305f;
            enemy.posX = enemy.posX - (enemy.frameWidth / 2);
            x += MARGIN;
            enemy.targetX = (int) enemy.posX;
            enemy.posY = 297f - enemy.frameHeight;
        }
    }

    /**
     * Reads data[1] as the turn, data[2] as the side flag and data[3] and data[4] as damages. Turn
     * 1 marks the right hero dead, turn 0 the left, and other values mark neither.
     */
    public void applyLeftRightTurn(String[] data) {
        this.turn = Integer.parseInt(data[1]);
        final int state = Integer.parseInt(data[2]);
        final int leftDamage = Integer.parseInt(data[3]);
        final int rightDamage = Integer.parseInt(data[4]);

        if (this.turn == 1) {
            this.heroRight.dead = true;
        } else if (this.turn == 0) {
            this.heroLeft.dead = true;
        }

        this.heroLeft.damage = leftDamage;
        this.heroRight.damage = rightDamage;

        // Flag 1 puts the left hero in state 8 and the right in 0; any other value does the
        // reverse. State 11 waits in updateBattleFrame until both heroes reach state 3.
        this.heroLeft.state = state == 1 ? 8 : 0;
        this.heroRight.state = state == 1 ? 0 : 8;
        this.flashTimer = 30;
        this.heroLeft.countdown = 45;
        this.heroRight.countdown = 45;
        this.state = 11;
    }

    /**
     * Needs at least 62 entries: 6 header values, then 56 grid cells in row order, so data[6] is
     * row 0, column 0 and data[13] is row 0, column 7.
     */
    public void applyGridState(String[] data) {
        final int state = Integer.parseInt(data[1]);
        final int leftDamage = Integer.parseInt(data[2]);
        final int rightDamage = Integer.parseInt(data[3]);
        final int leftSlot = Integer.parseInt(data[4]);
        final int rightSlot = Integer.parseInt(data[5]);
        int i = 6;

        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 8; x++) {
                // Only the template is written here. Cells reach grid when applyEffect runs
                // copyGrid for the right hero.
                this.gridTemplate[y][x] = Integer.parseInt(data[i]);
                i += 1;
            }
        }

        this.heroLeft.damage = leftDamage;
        this.heroLeft.slot = leftSlot;
        this.heroRight.damage = rightDamage;
        this.heroRight.slot = rightSlot;

        this.heroLeft.state = state == 1 ? 8 : 0;
        this.heroRight.state = state == 1 ? 0 : 8;
        this.flashTimer = 30;
        this.heroLeft.countdown = 45;
        this.heroRight.countdown = 45;
        this.state = 11;
    }

    /**
     * Reads the left hero's max HP, weapon, shield, values, potion cap and three potion ids from
     * data[2] to data[10], and the right hero's max HP, weapon and shield from data[12] to
     * data[14].
     */
    public void applyPlayerSetup(String[] data, boolean local) {
        ShopCatalog catalog = this.host.getShopCatalog();

        this.heroLeft.maxHp = Integer.parseInt(data[2]);
        this.heroLeft.reset();
        this.heroLeft.weapon.load(data[3]);
        this.heroLeft.weapon.value = Integer.parseInt(data[4]);

        this.heroLeft.shield.load(data[5]);
        this.heroLeft.shield.value = Integer.parseInt(data[6]);
        this.heroLeft.maxPotions = Integer.parseInt(data[7]);

        int potion1 = Integer.parseInt(data[8]);
        int potion2 = Integer.parseInt(data[9]);
        int potion3 = Integer.parseInt(data[10]);

        this.heroLeft.potion1 = potion1 == -1 ? null :
                new HealthPotion(catalog.potionId(potion1), this.host);
        this.heroLeft.potion2 = potion2 == -1 ? null :
                new HealthPotion(catalog.potionId(potion2), this.host);
        this.heroLeft.potion3 = potion3 == -1 ? null :
                new HealthPotion(catalog.potionId(potion3), this.host);

        this.heroLeft.ring1 = null;
        this.heroLeft.ring2 = null;

        this.heroRight.maxHp = Integer.parseInt(data[12]);
        this.heroRight.reset();
        // reset leaves the right hero off centre, so it is moved back to x = 305 minus half its
        // frame width.
        this.heroRight.posX = 305 - (this.heroRight.frameWidth / 2);
        this.heroRight.weapon.load(data[13]);
        // The right hero's weapon and shield values are fixed at 1, whatever the data holds.
        this.heroRight.weapon.value = 1;
        this.heroRight.shield.load(data[14]);
        this.heroRight.shield.value = 1;
    }

    // 1 makes the left hero die, any other value the right hero.
    public void switchTurn(int method) {
        if (method == 1) {
            this.heroLeft.die();
        } else {
            this.heroRight.die();
        }

        // Method 1 gives turn 0, method 0 gives turn 1, and method 2 gives -1.
        this.turn = 1 - method;
    }

    public void dropItem(Entity item) {
        this.selected = item;
        item.alive = true;
        // enemyIndex must point at a valid enemy, because the item launches from that enemy's
        // centre.
        final Entity source = this.enemies[this.enemyIndex];

        // An upward start speed of -6 turns into a fall through update's gravity of 0.6 per frame,
        // so the item peaks after 10 frames.
        item.velY = -6f;
        // Subtracts scrollX, so the item is placed in screen space rather than world space.
        item.posX = source.posX + (source.frameWidth / 2) - (item.frameWidth / 2) - this.scrollX;
        item.posY = source.posY + (source.frameHeight / 2) - (item.frameHeight / 2);
    }

    public void advanceEnemy() {
        this.enemyIndex += 1;
        // waveCount is lowered before the multiply, so a one-round encounter costs nothing and a
        // three-round one costs 2 * 50 = 100 gold.
        this.waveCount -= 1;
        this.gold -= this.waveCount * 50;

        // After the last encounter, it adds 5 gold per cleared item and 25 per best combo from the
        // board, then clamps negative totals to 0.
        if (this.enemyIndex >= this.enemies.length) {
            this.gold += this.board.getClearedCount() * 5;
            this.gold += this.board.getBestCombo() * 25;
            if (this.gold < 0) {
                this.gold = 0;
            }

            this.host.getSound().playJingle();
            this.state = 7;
            this.timer = 300;
        } else {
            // Move on to the next encounter
            this.stopX += 540;
            // Matches the 540-pixel enemy spacing and the slotWidth growth of elapsed during the
            // next scroll.
            this.scrollStep += this.slotWidth;
            this.state = 1;
        }

        this.player.startWalking();
    }

    public void beginNewRound() {
        this.heroLeft.recalculateBonuses();
        this.heroRight.recalculateBonuses();
        this.actionTimer = 30;
        this.board.resetRound();
        this.state = 2;
    }

    public void applyRemoteTurn(String[] data) {
        // Any value other than 1 counts as turn 0. Turn 0 damages the right hero, and a dead flag
        // hands the turn to 1; turn 1 does the mirror.
        final int turn = Integer.parseInt(data[1]) == 1 ? 1 : 0;
        final int damage = Integer.parseInt(data[2]);
        final boolean dead = Integer.parseInt(data[3]) == 1;

        if (turn == 0) {
            if (dead) {
                this.turn = 1;
                this.heroRight.dead = true;
            }

            this.heroRight.takeDamage(damage);
        } else {
            if (dead) {
                this.turn = 0;
                this.heroLeft.dead = true;
            }

            this.heroLeft.takeDamage(damage);
        }
    }

    public void applyHit(int weaponValue, int shieldValue, int goldValue) {
        this.player.startAttack(weaponValue, shieldValue, goldValue);
        this.flashTimer = 30;
        // Sets the attack state only while the player still has HP, so a killing hit leaves the
        // player's own death state in place.
        if (this.player.hp > 0) {
            this.player.state = 1;
        }
    }

    public void triggerAttack() {
        // selected must be non-null, as set by dropItem. State 5 makes update move it each frame
        // until reachedTarget.
        this.selected.setTarget(51, 17, 18f);
        this.state = 5;
    }

    public void resetBattle() {
        this.reset();
        this.state = 0;
    }

    /**
     * A status label shows for any non-zero effect, but the board effect only for positive ones
     * from the left hero.
     */
    public void applyEffect(int effect, Player2 attacker) {
        if (effect != 0) {
            this.showStatus(effect, attacker == this.heroRight);
        }

        if (attacker == this.heroLeft && effect > 0) {
            this.board.activateSpecial(effect);
        }

        // The grid is published only on right-hero effects. Left-hero effects change the board but
        // leave grid unchanged.
        if (attacker == this.heroRight) {
            this.copyGrid();
        }
    }

    public void update() {
        this.player.update();
        this.stars.update();

        for (Entity pillar: this.pillars) {
            pillar.update();
        }

        for (Entity barrel: this.barrels) {
            barrel.update();
        }

        for (Entity door: this.doors) {
            door.update();
        }

        for (Entity enemy: this.enemies) {
            enemy.update();
        }

        for (DamageDecorationEntity effect: this.effects) {
            if (effect.hitFlash) {
                effect.update();
            }
        }

        if (this.damageText.alive) {
            this.damageText.update();
        }

        // A moving item in state 5 takes priority over player-state changes. On arrival, kind 5
        // adds its value to the player's gold, any other kind goes to the inventory, and the run
        // returns to state 6 with a 15-frame timer.
        if (this.state == 5) {
            // Move the dropped item until it reaches its target.
            this.selected.posX += this.selected.velX;
            this.selected.posY += this.selected.velY;
            if (this.selected.reachedTarget()) {
                if (this.selected.kind == 5) {
                    // collect the gold
                    this.player.gold += this.selected.value;
                } else {
                    this.host.getInventory().collect(this.selected);
                }

                this.selected.alive = false;
                this.timer = 15;
                this.blink = false;
                this.state = 6;
            }
        } else if (this.player.state == 5) {
            this.state = 8;
        } else if (this.player.state == 7) {
            this.state = 10;
        } else if (this.selected != null && this.selected.alive) {
            // Let the dropped item fall down to the floor
            this.selected.velY += 0.6;
            if (this.selected.velY >= 12f) {
                this.selected.velY = 12f;
            }

            this.selected.posY += this.selected.velY;
            if (this.selected.posY + this.selected.frameHeight >= 297f) {
                this.selected.posY = 297f - this.selected.frameHeight;
            }
        }

        this.actionTimer -= 1;
        this.flashTimer -= 1;
        this.playerStatusTimer -= 1;

        if (this.playerStatusTimer <= 0) {
            this.playerStatus = null;
        }
    }

    /**
     * The timer is lowered before the test, so a timer of 300 scrolls the camera 299 times (897
     * pixels). The player moves 3 pixels on every call, even after the camera stops.
     */
    public void scrollBackground() {
        this.timer -= 1;
        if (this.timer > 0) {
            this.bgX -= 3f;
            this.bgY -= 3f;
            this.scrollX += 3f;
        }

        this.player.posX += 3f;
    }

    /**
     * Flips blink once every 15 calls; each flip reloads the timer to 15.
     */
    public void blinkTick() {
        this.timer -= 1;
        if (this.timer <= 0) {
            this.blink = !this.blink;
            this.timer = 15;
        }
    }

    public void checkCombat() {
        // In state 2, nothing happens until the player reaches state 3 and the damage text is
        // gone. Then a dead monster drops its reward (state 4) or goes straight to state 6, and a
        // live one acts (state 3).
        if (this.state == 2) {
            if (this.player.state == 3) {
                if (!this.damageText.alive) {
                    if (this.activeMonster.hp <= 0) {
                        if (!this.activeMonster.alive) {
                            Entity reward = this.activeMonster.reward;
                            if (reward != null) {
                                this.dropItem(reward);
                                this.state = 4;
                            } else {
                                this.timer = 15;
                                this.blink = false;
                                this.state = 6;
                            }
                        }
                    } else {
                        this.activeMonster.activate();
                        this.state = 3;
                    }
                }
            }
        } else {
            // In any other state, a dead player ends the battle in state 0. Otherwise a monster
            // back in state 3 starts a new round and counts it in waveCount.
            if (this.player.hp <= 0) {
                this.state = 0;
            } else {
                if (this.activeMonster.state == 3 && !this.damageText.alive) {
                    this.actionTimer = 30;
                    this.board.resetRound();
                    this.waveCount += 1;
                    this.player.recalculateBonuses();
                    this.state = 2;
                }
            }
        }
    }

    public void updateBattleFrame() {
        this.heroLeft.update();
        this.heroRight.update();
        this.stars.update();

        for (Entity pillar: this.pillars) {
            pillar.update();
        }

        for (DamageDecorationEntity effect: this.effects) {
            if (effect.hitFlash) {
                effect.update();
            }
        }

        if (this.damageText.alive) {
            this.damageText.update();
        }

        // The left hero is checked first, so if both heroes are in state 5 or 7 the result is
        // state 8.
        if (this.heroLeft.state == 5 || this.heroLeft.state == 7) {
            state = 8;
        } else if (this.heroRight.state == 5 || this.heroRight.state == 7) {
            state = 9;
        } else if (state == 11) {
            if (this.heroLeft.state == 3 && this.heroRight.state == 3) {
                this.state = 12;
            }
        }

        this.actionTimer -= 1;
        this.flashTimer -= 1;
        this.playerStatusTimer -= 1;
        this.enemyStatusTimer -= 1;

        if (this.playerStatusTimer <= 0) {
            this.playerStatus = null;
        }

        if (this.enemyStatusTimer <= 0) {
            this.enemyStatus = null;
        }
    }

    /**
     * Copies cell by cell, so later template writes leave grid unchanged until the next copy.
     */
    private void copyGrid() {
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 8; x++) {
                this.grid[y][x] = this.gridTemplate[y][x];
            }
        }
    }

    /**
     * Returns the live array, so callers see each copyGrid result without asking again.
     */
    public int[][] getGrid() {
        return this.grid;
    }

    public Entity[] getPillars() {
        return this.pillars;
    }

    public float getElapsed() {
        return this.elapsed;
    }

    public float getScrollX() {
        return this.scrollX;
    }

    public int getGold() {
        return this.gold;
    }

    public Stars getStars() {
        return this.stars;
    }

    public int getState() {
        return this.state;
    }

    public Entity getSelected() {
        return this.selected;
    }

    public float getBgX() {
        return this.bgX;
    }

    public boolean isBlink() {
        return this.blink;
    }

    public void killHero() {
        this.player.die();
    }

    public void deductGold(int wager) {
        // Each wager unit costs 250, so 2 units cost 500. Gold is not clamped here and may go
        // below 0 until the end-of-run clamp in advanceEnemy.
        this.gold -= wager * 250;
    }

    public void showDamage(int damage, Entity enemy) {
        // Kind 1 for zero, 2 for positive and 3 for negative damage. The text is the absolute
        // value, so -15 shows "15" as kind 3.
        int kind = damage == 0 ? 1 : (damage < 0 ? 3 : 2);
        this.damageText.start(String.valueOf(Math.abs(damage)), kind, (int) (enemy.posX - this.scrollX),
                (int) enemy.posY, enemy.frameWidth, enemy.frameHeight);
    }

    public void chargeFee() {
        this.gold -= 1500;
    }

    public Entity[] getBarrels() {
        return this.barrels;
    }

    public DamageDecorationEntity[] getEffects() {
        return this.effects;
    }

    public DamageText getDamageText() {
        return this.damageText;
    }

    public String getPlayerStatus() {
        return this.playerStatus;
    }

    public Entity[] getDoors() {
        return this.doors;
    }

    public Entity[] getEnemies() {
        return this.enemies;
    }

    public int getFlashTimer() {
        return this.flashTimer;
    }

    public float getBgY() {
        return this.bgY;
    }

    public Board getBoard() {
        return this.board;
    }

    public int getSlotWidth() {
        return this.slotWidth;
    }

    public int getStartX() {
        return this.startX;
    }

    public int getActionTimer() {
        return this.actionTimer;
    }

    public PurpleSnakeEntity getActiveMonster() {
        return this.activeMonster;
    }

    public Player2 getLeftHero() {
        return this.heroLeft;
    }

    public Player2 getOpponent(Player2 player) {
        // Any argument other than heroLeft, including the local player, gets heroLeft back.
        return player == this.heroLeft ? this.heroRight : this.heroLeft;
    }

    public String getEnemyStatus() {
        return this.enemyStatus;
    }
}
