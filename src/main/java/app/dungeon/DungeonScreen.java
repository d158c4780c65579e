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
 * Scrolling background of five 201 px rows; the arrays below all keep five entries, except enemies
 * with ten.
 */
public abstract class DungeonScreen extends BaseScreen {
    private int scrollOffset;
    private final GlyphQuad wallTexture = this.textures.load("gfx/dungeon/dungeon_wall.png", true);
    private final GlyphQuad floorTexture = this.textures.load("gfx/dungeon/dungeon_floor.png", true);
    private final GlyphQuad shadowTexture = this.textures.load("gfx/dungeon/shadow.png", true);
    /**
     * Ten enemies, two per row: even indexes sit at x 66 and odd ones at x 370 (66 + 304).
     */
    private final Entity[] enemies = new PillarEntity[10];
    private final Entity[] doors;
    private final Entity[] traps;
    private final Player2[] pillars;
    private final Player2[] chests;
    private final Entity[] bosses;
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
        // The bottom edge is placed at 154 within the row. spawnY grows by 201 after every odd
        // index, so the pairs share a row.
        for (spawnY = 0, bossSpawnY = 0; bossSpawnY < this.enemies.length; ++bossSpawnY) {
            this.enemies[bossSpawnY] = new PillarEntity(services);
            this.enemies[bossSpawnY].posX = 66 + bossSpawnY % 2 * 304;
            this.enemies[bossSpawnY].posY = 154 + spawnY - this.enemies[bossSpawnY].frameHeight;
            // Starts hidden only when nextInt(3) returns 0. updateLevel rerolls this the same way
            // on every wrap.
            this.enemies[bossSpawnY].alive = RandomUtil.nextInt(3) != 0;
            if (bossSpawnY % 2 == 1)
                spawnY += 201;
        }
        this.doors = new DoorEntity[5];
        for (spawnY = 0, bossSpawnY = 0; bossSpawnY < this.doors.length; ++bossSpawnY) {
            this.doors[bossSpawnY] = new DoorEntity(services);
            this.doors[bossSpawnY].posX = 198.0f;
            this.doors[bossSpawnY].posY = 40 + spawnY;
            // A door starts "open" only when nextInt(4) returns 0.
            this.doors[bossSpawnY].setAnimation(RandomUtil.nextInt(4) == 0 ? "open" : "default");
            spawnY += 201;
        }
        this.traps = new BarrelEntity[5];
        for (spawnY = 0; spawnY < this.traps.length; ++spawnY) {
            this.traps[spawnY] = new BarrelEntity(services);
            this.traps[spawnY].posX = 290.0f;
            this.traps[spawnY].posY = 91.0f + 201 * spawnY;
            this.traps[spawnY].setAnimation(RandomUtil.nextInt(3) == 0 ? "open" : "default");
            this.traps[spawnY].alive = RandomUtil.nextInt(3) != 0;
        }
        ShopCatalog shop = services.getShopCatalog();
        this.pillars = new Player2[5];
        for (spawnY = 0, bossSpawnY = 0; bossSpawnY < this.pillars.length; ++bossSpawnY) {
            this.pillars[bossSpawnY] = new Player2(services);
            this.pillars[bossSpawnY].posX = 147.0f;
            this.pillars[bossSpawnY].posY = 108 + spawnY;
            this.pillars[bossSpawnY].weapon = new ShortSword(shop.randomWeapon(),
                    services);
            this.pillars[bossSpawnY].shield = new Shield(shop.randomShield(), services);
            spawnY += 201;
        }
        this.chests = new Player2[5];
        for (spawnY = 0, bossSpawnY = 0; bossSpawnY < this.chests.length; ++bossSpawnY) {
            this.chests[bossSpawnY] = new Player2(services);
            // Centres the body on x 305, the same centre the bosses use.
            this.chests[bossSpawnY].posX = 305 - this.chests[bossSpawnY].frameWidth / 2;
            this.chests[bossSpawnY].posY = 108 + spawnY;
            this.chests[bossSpawnY].weapon = new ShortSword(shop.randomWeapon(),
                    services);
            this.chests[bossSpawnY].shield = new Shield(shop.randomShield(), services);
            spawnY += 201;
        }
        this.bosses = new PurpleSnakeEntity[5];
        for (spawnY = 0, bossSpawnY = 0; bossSpawnY < this.bosses.length; ++bossSpawnY) {
            this.bosses[bossSpawnY] = new PurpleSnakeEntity("",
                    services);
            // The position is set after load, so centring and the bottom at y 167 use the frame
            // size as it is after loading.
            this.bosses[bossSpawnY]
                    .load(BOSS_NAMES[RandomUtil.nextInt(BOSS_NAMES.length)]);
            this.bosses[bossSpawnY].posX = 305.0f;
            this.bosses[bossSpawnY].posX -= this.bosses[bossSpawnY].frameWidth / 2;
            this.bosses[bossSpawnY].posY = 167 - this.bosses[bossSpawnY].frameHeight + spawnY;
            spawnY += 201;
        }
    }

    protected void drawLevel(boolean isChestLevel) {
        int x;
        // updateLevel keeps scrollOffset between -200 and 0, so the five tiled bands slide up and
        // wrap seamlessly.
        int y2 = this.scrollOffset;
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
            // Each band is a wall strip, a floor strip and a 10 px gap.
            y2 += this.floorTexture.height + 10;
        }
        ResourceIndex resources = this.game.getTextureRegistry();
        for (Entity entity : this.enemies)
            if (entity.alive) {
                GlyphQuad texture = resources.getResource(entity.getFrameDuration());
                this.renderer.drawQuad(texture,
                        (int) entity.posX, (int) entity.posY);
            }
        // Hard-coded 5 here and below: doors, traps, pillars, chests and bosses must keep at least
        // five entries.
        for (x = 0; x < 5; ++x) {
            if (!this.traps[x].alive) continue;
            GlyphQuad texture = resources.getResource(this.traps[x].getFrameDuration());
            this.renderer.drawQuad(texture,
                    (int) this.traps[x].posX,
                    (int) this.traps[x].posY);
        }
        for (x = 0; x < 5; ++x) {
            GlyphQuad texture = resources.getResource(this.doors[x].getFrameDuration());
            this.renderer.drawQuad(texture,
                    (int) this.doors[x].posX,
                    (int) this.doors[x].posY);
            // The weapon is drawn before the body and the shield after it, so the weapon sits
            // behind and the shield in front.
            texture = resources.getResource(this.pillars[x].weapon.getFrameDuration());
            this.renderer.drawQuad(texture,
                    (int) this.pillars[x].posX + this.pillars[x].weapon.frameOffsetX,
                    (int) this.pillars[x].posY + this.pillars[x].weapon.frameOffsetY);
            texture = resources.getResource(this.pillars[x].getFrameDuration());
            // Shadow at half alpha, centred under the sprite with its middle on the sprite's
            // bottom edge. Example: posX 100, body width 40, shadow width 30 gives x 105.
            this.renderer.setColor(255.0f, 255.0f, 255.0f, 0.5f);
            this.renderer.drawQuad(this.shadowTexture,
                    (int) this.pillars[x].posX + texture.width / 2
                            - this.shadowTexture.width / 2,
                    (int) this.pillars[x].posY + texture.height
                            - this.shadowTexture.height / 2);
            this.renderer.drawQuad(texture,
                    (int) this.pillars[x].posX,
                    (int) this.pillars[x].posY);
            texture = resources.getResource(this.pillars[x].shield.getFrameDuration());
            this.renderer.drawQuad(texture,
                    (int) this.pillars[x].posX + this.pillars[x].shield.frameOffsetX,
                    (int) this.pillars[x].posY + this.pillars[x].shield.frameOffsetY);
            // Only one of bosses and chests is drawn per row, chosen by the flag; the loop
            // continues after the boss.
            if (!isChestLevel) {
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
            texture = resources.getResource(this.chests[x].getFrameDuration());
            this.renderer.setColor(255.0f, 255.0f, 255.0f, 0.5f);
            this.renderer.drawQuad(this.shadowTexture,
                    (int) this.chests[x].posX + texture.width / 2
                            - this.shadowTexture.width / 2,
                    (int) this.chests[x].posY + texture.height
                            - this.shadowTexture.height / 2);
            texture = resources.getResource(this.chests[x].weapon.getFrameDuration());
            // Flipped drawing mirrors the offsets from the right edge. Example: posX 280, body
            // width 50, weapon width 16, offset 4 gives x 310.
            this.renderer.setFlipX(true);
            this.renderer.drawQuad(texture,
                    (int) this.chests[x].posX + this.chests[x].frameWidth
                            - this.chests[x].weapon.frameWidth
                            - this.chests[x].weapon.frameOffsetX,
                    (int) this.chests[x].posY + this.chests[x].weapon.frameOffsetY);
            texture = resources.getResource(this.chests[x].getFrameDuration());
            this.renderer.setFlipX(true);
            this.renderer.drawQuad(texture,
                    (int) this.chests[x].posX,
                    (int) this.chests[x].posY);
            texture = resources.getResource(this.chests[x].shield.getFrameDuration());
            this.renderer.setFlipX(true);
            this.renderer.drawQuad(texture,
                    (int) this.chests[x].posX + this.chests[x].frameWidth
                            - this.chests[x].shield.frameWidth
                            - this.chests[x].shield.frameOffsetX,
                    (int) this.chests[x].posY + this.chests[x].shield.frameOffsetY);
        }
        // Darkens the whole 480x800 scene slightly with black at 0.1 alpha.
        FillRect.fill(0, 0, 480, 800, 0.0f, 0.0f, 0.0f, 0.1f, this.renderer);
    }

    /**
     * Moves everything up one pixel per call. Anything reaching -201 jumps down 1005 (5 rows x
     * 201) and gets fresh random contents.
     */
    protected void updateLevel(boolean isChestLevel) {
        this.scrollOffset--;
        if (this.scrollOffset <= -201)
            this.scrollOffset += 201;
        // rows that scroll off the top are moved back to the bottom
        for (Entity entity : this.enemies) {
            --entity.posY;
            if (entity.posY <= -201.0f) {
                entity.posY += 1005.0f;
                entity.alive = RandomUtil.nextInt(3) != 0;
            }
        }
        // Indexes doors, traps, bosses and chests with the pillars index, so those arrays must be
        // at least as long as pillars.
        for (int i = 0; i < this.pillars.length; ++i) {
            this.pillars[i].update();
            --this.pillars[i].posY;
            if (this.pillars[i].posY <= -201.0f) {
                ShopCatalog shop = this.game.getShopCatalog();
                this.pillars[i].weapon.load(shop.randomWeapon());
                this.pillars[i].shield.load(shop.randomShield());
                this.pillars[i].posY += 1005.0f;
            }
            --this.doors[i].posY;
            if (this.doors[i].posY <= -201.0f) {
                this.doors[i].posY += 1005.0f;
                this.doors[i].setAnimation(RandomUtil.nextInt(4) == 0 ? "open" : "default");
            }
            --this.traps[i].posY;
            if (this.traps[i].posY <= -201.0f) {
                this.traps[i].posY += 1005.0f;
                this.traps[i].setAnimation(RandomUtil.nextInt(3) == 0 ? "open" : "default");
                this.traps[i].alive = RandomUtil.nextInt(3) != 0;
            }
            // Only the set being drawn moves; the other keeps its position until the flag changes.
            if (!isChestLevel) {
                this.bosses[i].update();
                --this.bosses[i].posY;
                if (this.bosses[i].posY <= -201.0f) {
                    // Adding the old frame height before load and subtracting the new one after
                    // keeps the bottom edge fixed. Example: old height 40, new 60, y -201 becomes
                    // -221, then 784.
                    this.bosses[i].posY += this.bosses[i].frameHeight;
                    this.bosses[i].load(BOSS_NAMES[RandomUtil.nextInt(BOSS_NAMES.length)]);
                    this.bosses[i].posX = 305.0f;
                    this.bosses[i].posX -= this.bosses[i].frameWidth / 2;
                    this.bosses[i].posY -= this.bosses[i].frameHeight;
                    this.bosses[i].posY += 1005.0f;
                }
                continue;
            }
            this.chests[i].update();
            --this.chests[i].posY;
            if (this.chests[i].posY <= -201.0f) {
                ShopCatalog shop = this.game.getShopCatalog();
                this.chests[i].weapon.load(shop.randomWeapon());
                this.chests[i].shield.load(shop.randomShield());
                this.chests[i].posY += 1005.0f;
            }
        }
    }
}
