/*
 * Animated dungeon backdrop for screens. The constructor fills five rows spaced 201 px apart: two
 * pillars, a door, a barrel, a hero at x 147 and, centered on x 305, both a boss and a rival, with
 * random gear, boss kinds, door and barrel states and visibility. updateLevel lowers every y by
 * one per call and sends anything reaching -201 down by 1005 px, rerolling its look. drawLevel
 * paints the tiled floor and then the sprites. The versus flag chooses rivals over bosses in both
 * methods; with the same flag, only the drawn set is animated and moved.
 */
package app.dungeon;

import app.battle.ShopCatalog;
import app.engine.ResourceIndex;
import app.engine.ServiceLocator;
import app.game.sprites.BarrelEntity;
import app.game.sprites.DoorEntity;
import app.game.sprites.Entity;
import app.game.sprites.PillarEntity;
import app.game.sprites.Player2;
import app.game.sprites.PurpleSnakeEntity;
import app.game.sprites.Shield;
import app.game.sprites.ShortSword;
import app.util.RandomUtil;
import render.text.Canvas;
import render.text.FillRect;
import render.text.GlyphQuad;

/**
 * Scrolling background of five 201 px rows; the arrays below all keep five entries, except pillars
 * with ten.
 */
public abstract class DungeonScreen extends BaseScreen {
    /**
     * Background offset that updateLevel keeps from -200 to 0; drawLevel starts tiling its strips
     * here.
     */
    private int scrollOffset;
    /**
     * Field initializers run after the BaseScreen constructor, so textures is already loaded here,
     * which works because the superclass call below passes true.
     */
    private final GlyphQuad wallTexture = this.textures.load("gfx/dungeon/dungeon_wall.png", true);
    private final GlyphQuad floorTexture = this.textures.load("gfx/dungeon/dungeon_floor.png", true);
    private final GlyphQuad shadowTexture = this.textures.load("gfx/dungeon/shadow.png", true);
    /**
     * Ten pillars, two per row: even indexes sit at x 66 and odd ones at x 370 (66 + 304).
     */
    private final Entity[] pillars = new PillarEntity[10];
    private final Entity[] doors;
    private final Entity[] barrels;
    private final Player2[] heroes;
    private final Player2[] rivals;
    /**
     * Created as PurpleSnakeEntity, but each one loads a random kind from BOSS_NAMES.
     */
    private final Entity[] bosses;
    /**
     * Names passed to load; one is picked at random for each boss at start and again on each wrap.
     */
    private static final String[] BOSS_NAMES = { "purple_snake",
            "red_spider",
            "green_orc_sword",
            "blue_mage",
            "purple_skeleton",
            "black_slime" };

//    Constructor
    public DungeonScreen(ServiceLocator services, Canvas renderer, float width, float height) {
        super(services, renderer, width, height, true);
        int spawnY;
        int bossSpawnY;
        // spawnY is the row offset and grows by 201 after each odd index, so pillars 0 and 1 share
        // row 0, and 2 and 3 share row 1. posY puts the pillar's bottom at 154 plus the row
        // offset: pillar 3 with frameHeight 100 gets 154 + 201 - 100 = 255.
        for (spawnY = 0, bossSpawnY = 0; bossSpawnY < this.pillars.length; ++bossSpawnY) {
            this.pillars[bossSpawnY] = new PillarEntity(services);
            this.pillars[bossSpawnY].posX = 66 + bossSpawnY % 2 * 304;
            this.pillars[bossSpawnY].posY = 154 + spawnY - this.pillars[bossSpawnY].frameHeight;
            // A pillar is shown unless nextInt(3) returns 0, and this is rerolled on each wrap.
            this.pillars[bossSpawnY].alive = RandomUtil.nextInt(3) != 0;
            if (bossSpawnY % 2 == 1)
                spawnY += 201;
        }
        this.doors = new DoorEntity[5];
        for (spawnY = 0, bossSpawnY = 0; bossSpawnY < this.doors.length; ++bossSpawnY) {
            this.doors[bossSpawnY] = new DoorEntity(services);
            this.doors[bossSpawnY].posX = 198.0f;
            this.doors[bossSpawnY].posY = 40 + spawnY;
            // A door starts open when nextInt(4) returns 0.
            this.doors[bossSpawnY].setAnimation(RandomUtil.nextInt(4) == 0 ? "open" : "default");
            spawnY += 201;
        }
        this.barrels = new BarrelEntity[5];
        // Here spawnY is the index itself, and posY is computed directly as 91 + 201 * index.
        for (spawnY = 0; spawnY < this.barrels.length; ++spawnY) {
            this.barrels[spawnY] = new BarrelEntity(services);
            this.barrels[spawnY].posX = 290.0f;
            this.barrels[spawnY].posY = 91.0f + 201 * spawnY;
            this.barrels[spawnY].setAnimation(RandomUtil.nextInt(3) == 0 ? "open" : "default");
            this.barrels[spawnY].alive = RandomUtil.nextInt(3) != 0;
        }
        ShopCatalog shop = services.getShopCatalog();
        this.heroes = new Player2[5];
        for (spawnY = 0, bossSpawnY = 0; bossSpawnY < this.heroes.length; ++bossSpawnY) {
            this.heroes[bossSpawnY] = new Player2(services);
            this.heroes[bossSpawnY].posX = 147.0f;
            this.heroes[bossSpawnY].posY = 108 + spawnY;
            // Weapons and shields come from the shop's random picks and are reloaded on each wrap
            // in updateLevel.
            this.heroes[bossSpawnY].weapon = new ShortSword(shop.randomWeapon(),
                    services);
            this.heroes[bossSpawnY].shield = new Shield(shop.randomShield(), services);
            spawnY += 201;
        }
        this.rivals = new Player2[5];
        for (spawnY = 0, bossSpawnY = 0; bossSpawnY < this.rivals.length; ++bossSpawnY) {
            this.rivals[bossSpawnY] = new Player2(services);
            // Centers the rival on x 305: a 64 px wide frame gets posX 273.
            this.rivals[bossSpawnY].posX = 305 - this.rivals[bossSpawnY].frameWidth / 2;
            this.rivals[bossSpawnY].posY = 108 + spawnY;
            this.rivals[bossSpawnY].weapon = new ShortSword(shop.randomWeapon(),
                    services);
            this.rivals[bossSpawnY].shield = new Shield(shop.randomShield(), services);
            spawnY += 201;
        }
        this.bosses = new PurpleSnakeEntity[5];
        for (spawnY = 0, bossSpawnY = 0; bossSpawnY < this.bosses.length; ++bossSpawnY) {
            this.bosses[bossSpawnY] = new PurpleSnakeEntity("",
                    services);
            this.bosses[bossSpawnY]
                    .load(BOSS_NAMES[RandomUtil.nextInt(BOSS_NAMES.length)]);
            this.bosses[bossSpawnY].posX = 305.0f;
            // Uses the same centering on 305 as the rivals. posY puts the boss's bottom at 167
            // plus the row offset, so kinds of different height stand on one line.
            this.bosses[bossSpawnY].posX -= this.bosses[bossSpawnY].frameWidth / 2;
            this.bosses[bossSpawnY].posY = 167 - this.bosses[bossSpawnY].frameHeight + spawnY;
            spawnY += 201;
        }
    }

    /**
     * Draw order sets the layering: floor strips, pillars, barrels, then per row the door, hero
     * weapon, hero shadow, hero, hero shield and one right-hand figure with its shadow and gear,
     * and last a 10% black wash over the 480 by 800 area.
     */
    protected void drawLevel(boolean versus) {
        int x;
        int y2 = this.scrollOffset;
        // Draws five strips, each wall.height + floor.height + 10 tall, tiled across x 0 to 451.
        // Starting from the offset makes the strips slide as updateLevel changes it.
        for (int i = 0; i < 5; ++i) {
            for (x = 0; x < 452; x += this.wallTexture.width)
                this.renderer.drawQuad(this.wallTexture,
                        x,
                        y2);
            y2 += this.wallTexture.height;
            for (x = 0; x < 452; x += this.floorTexture.width)
                this.renderer.drawQuad(this.floorTexture,
                        x,
                        y2);
            y2 += this.floorTexture.height + 10;
        }
        ResourceIndex resources = this.game.getTextureRegistry();
        for (Entity entity : this.pillars)
            if (entity.alive) {
                // Textures are looked up in the registry by each entity's getFrameDuration()
                // value.
                GlyphQuad texture = resources.getResource(entity.getFrameDuration());
                this.renderer.drawQuad(texture,
                        (int) entity.posX, (int) entity.posY);
            }
        // Hard-coded 5 here and below: doors, barrels, heroes, rivals and bosses must keep at least
        // five entries.
        for (x = 0; x < 5; ++x) {
            // Hidden barrels are skipped, while doors are always drawn.
            if (!this.barrels[x].alive) continue;
            GlyphQuad texture = resources.getResource(this.barrels[x].getFrameDuration());
            this.renderer.drawQuad(texture,
                    (int) this.barrels[x].posX,
                    (int) this.barrels[x].posY);
        }
        for (x = 0; x < 5; ++x) {
            GlyphQuad texture = resources.getResource(this.doors[x].getFrameDuration());
            this.renderer.drawQuad(texture,
                    (int) this.doors[x].posX,
                    (int) this.doors[x].posY);
            // The weapon goes before the hero body so the body covers it, and the shield goes
            // after so it covers the body.
            texture = resources.getResource(this.heroes[x].weapon.getFrameDuration());
            this.renderer.drawQuad(texture,
                    (int) this.heroes[x].posX + this.heroes[x].weapon.frameOffsetX,
                    (int) this.heroes[x].posY + this.heroes[x].weapon.frameOffsetY);
            texture = resources.getResource(this.heroes[x].getFrameDuration());
            // Centers the shadow under the sprite, with its middle on the sprite's bottom edge. A
            // 40 by 20 shadow under a 64 by 80 hero at (147, 108) lands at (147 + 32 - 20, 108 +
            // 80 - 10) = (159, 178).
            this.renderer.setColor(255.0f, 255.0f, 255.0f, 0.5f);
            this.renderer.drawQuad(this.shadowTexture,
                    (int) this.heroes[x].posX + texture.width / 2
                            - this.shadowTexture.width / 2,
                    (int) this.heroes[x].posY + texture.height
                            - this.shadowTexture.height / 2);
            this.renderer.drawQuad(texture,
                    (int) this.heroes[x].posX,
                    (int) this.heroes[x].posY);
            texture = resources.getResource(this.heroes[x].shield.getFrameDuration());
            this.renderer.drawQuad(texture,
                    (int) this.heroes[x].posX + this.heroes[x].shield.frameOffsetX,
                    (int) this.heroes[x].posY + this.heroes[x].shield.frameOffsetY);
            // Only one of bosses and rivals is drawn per row, chosen by the flag; the loop
            // continues after the boss.
            if (!versus) {
                texture = resources.getResource(this.bosses[x].getFrameDuration());
                this.renderer.setColor(255.0f, 255.0f, 255.0f, 0.5f);
                this.renderer.drawQuad(this.shadowTexture,
                        (int) this.bosses[x].posX + texture.width / 2
                                - this.shadowTexture.width / 2,
                        (int) this.bosses[x].posY + texture.height
                                - this.shadowTexture.height / 2);
                this.renderer.drawQuad(texture,
                        (int) this.bosses[x].posX,
                        (int) this.bosses[x].posY);
                continue;
            }
            texture = resources.getResource(this.rivals[x].getFrameDuration());
            this.renderer.setColor(255.0f, 255.0f, 255.0f, 0.5f);
            this.renderer.drawQuad(this.shadowTexture,
                    (int) this.rivals[x].posX + texture.width / 2
                            - this.shadowTexture.width / 2,
                    (int) this.rivals[x].posY + texture.height
                            - this.shadowTexture.height / 2);
            texture = resources.getResource(this.rivals[x].weapon.getFrameDuration());
            this.renderer.setFlipX(true);
            // Rival gear is mirrored by measuring its offset from the right edge. A 64 px rival
            // with a 20 px weapon at offset 5 draws it at posX + 64 - 20 - 5 = posX + 39, instead
            // of posX + 5.
            this.renderer.drawQuad(texture,
                    (int) this.rivals[x].posX + this.rivals[x].frameWidth
                            - this.rivals[x].weapon.frameWidth
                            - this.rivals[x].weapon.frameOffsetX,
                    (int) this.rivals[x].posY + this.rivals[x].weapon.frameOffsetY);
            texture = resources.getResource(this.rivals[x].getFrameDuration());
            this.renderer.setFlipX(true);
            this.renderer.drawQuad(texture,
                    (int) this.rivals[x].posX,
                    (int) this.rivals[x].posY);
            texture = resources.getResource(this.rivals[x].shield.getFrameDuration());
            this.renderer.setFlipX(true);
            this.renderer.drawQuad(texture,
                    (int) this.rivals[x].posX + this.rivals[x].frameWidth
                            - this.rivals[x].shield.frameWidth
                            - this.rivals[x].shield.frameOffsetX,
                    (int) this.rivals[x].posY + this.rivals[x].shield.frameOffsetY);
        }
        FillRect.fill(0, 0, 480, 800, 0.0f, 0.0f, 0.0f, 0.1f, this.renderer);
    }

    /**
     * Meant to run once per tick; each call moves the floor and every active sprite one pixel
     * toward negative y.
     */
    protected void updateLevel(boolean versus) {
        this.scrollOffset--;
        // The floor only wraps by one 201 px row, since every strip is tiled with the same
        // textures.
        if (this.scrollOffset <= -201)
            this.scrollOffset += 201;
        // rows that scroll off the top are moved back to the bottom
        for (Entity entity : this.pillars) {
            --entity.posY;
            if (entity.posY <= -201.0f) {
                entity.posY += 1005.0f;
                // A wrapped pillar also rerolls whether it is shown.
                entity.alive = RandomUtil.nextInt(3) != 0;
            }
        }
        // Indexes doors, barrels, bosses and rivals with the heroes index, so those arrays must be
        // at least as long as heroes.
        for (int i = 0; i < this.heroes.length; ++i) {
            // Heroes are always updated. The flag below decides whether bosses or rivals are
            // updated and moved, and the other set stays frozen at its last y.
            this.heroes[i].update();
            --this.heroes[i].posY;
            if (this.heroes[i].posY <= -201.0f) {
                // A wrapped hero keeps its weapon and shield objects but reloads them with new
                // random picks.
                ShopCatalog shop = this.game.getShopCatalog();
                this.heroes[i].weapon.load(shop.randomWeapon());
                this.heroes[i].shield.load(shop.randomShield());
                this.heroes[i].posY += 1005.0f;
            }
            --this.doors[i].posY;
            if (this.doors[i].posY <= -201.0f) {
                // Example: a door starting at 40 reaches -201 after 241 calls and jumps to 804,
                // one row below the lowest of the other rows.
                this.doors[i].posY += 1005.0f;
                this.doors[i].setAnimation(RandomUtil.nextInt(4) == 0 ? "open" : "default");
            }
            --this.barrels[i].posY;
            if (this.barrels[i].posY <= -201.0f) {
                this.barrels[i].posY += 1005.0f;
                this.barrels[i].setAnimation(RandomUtil.nextInt(3) == 0 ? "open" : "default");
                this.barrels[i].alive = RandomUtil.nextInt(3) != 0;
            }
            if (!versus) {
                this.bosses[i].update();
                --this.bosses[i].posY;
                if (this.bosses[i].posY <= -201.0f) {
                    // A new boss kind can differ in height. So the bottom edge is recovered first
                    // by adding the old frameHeight, then the kind is reloaded and recentered on
                    // 305, and the new frameHeight is subtracted before the 1005 wrap. Example:
                    // -201 with old height 60 and new height 80 gives -201 + 60 - 80 + 1005 = 784.
                    this.bosses[i].posY += this.bosses[i].frameHeight;
                    this.bosses[i].load(BOSS_NAMES[RandomUtil.nextInt(BOSS_NAMES.length)]);
                    this.bosses[i].posX = 305.0f;
                    this.bosses[i].posX -= this.bosses[i].frameWidth / 2;
                    this.bosses[i].posY -= this.bosses[i].frameHeight;
                    this.bosses[i].posY += 1005.0f;
                }
                // Skips the rival block, so rivals stay still whenever bosses are in use.
                continue;
            }
            this.rivals[i].update();
            --this.rivals[i].posY;
            if (this.rivals[i].posY <= -201.0f) {
                ShopCatalog shop = this.game.getShopCatalog();
                // Rivals wrap like heroes: the same objects, with a new random weapon and shield.
                this.rivals[i].weapon.load(shop.randomWeapon());
                this.rivals[i].shield.load(shop.randomShield());
                this.rivals[i].posY += 1005.0f;
            }
        }
    }
}
