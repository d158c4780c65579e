/*
 * Checks game rules against the service graph GameHost builds: dungeon floors, blocking damage, a
 * duel finish, pillar scrolling, shop text and prices, and loading properties and animations from
 * asset files. setUp makes a fresh engine before each test, so state changed in one test cannot
 * reach another.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.lorlezo.match3warriors.GameHost;

import app.engine.ServiceLocator;
import app.game.sprites.Entity;
import app.game.sprites.HealthPotion;
import app.game.sprites.HealthRing;
import app.game.sprites.PillarEntity;
import app.game.sprites.Player2;
import app.game.sprites.ShortSword;
import render.text.AtlasFrame;

/** The rules the offline jobs rest on, in the services as the activity wires them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class CoreRulesTest {

	private ServiceLocator game;

	@Before
	public void setUp() {
		game = new GameHost().engine();
	}

	@Test
	public void aFloorFileGivesItsEncountersGoldAndTheBossChestLast() {
		BattleState dungeon = game.getBattleState();
		dungeon.startDungeon(9, new Random(3));
		Entity[] enemies = dungeon.getEnemies();
		assertEquals(5, enemies.length);
		assertEquals(3, enemies[4].kind);
		// Expected gold is 750 for each of the five encounters.
		assertEquals(5 * 750, dungeon.getGold());
		int chests = 0;
		for (Entity enemy : enemies) {
			// Every enemy whose kind is not 1 counts as a chest, the kind-3 boss at the end
			// included, so two are expected in all.
			chests += enemy.kind == 1 ? 0 : 1;
		}
		assertEquals(2, chests);
	}

	@Test
	public void blockSoaksDamageBeforeHitPointsAndGold() {
		BattleState dungeon = game.getBattleState();
		dungeon.startDungeon(0, new Random(3));
		Player2 hero = game.getPlayer();
		hero.blockPoints = 4;
		// 3 damage against 4 block is fully soaked, leaving hp and gold unchanged and 1 block. The
		// next 7 uses up that 1 block, and the remaining 6 comes off hp and off gold at 250 per
		// point.
		hero.absorbDamage(3);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(2250, dungeon.getGold());
		hero.absorbDamage(7);
		assertEquals(hero.maxHp - 6, hero.hp);
		assertEquals(0, hero.blockPoints);
		assertEquals(2250 - 6 * 250, dungeon.getGold());
	}

	@Test
	public void aDuelHitThatTakesTheLastHitPointsKillsTheOpponent() {
		BattleState battle = game.getBattleState();
		Player2 right = battle.getOpponent(battle.getLeftHero());
		right.maxHp = 20;
		battle.resetBattle();
		// Six leading fields, then 56 cell values all set to 3, split on colons into the grid
		// state.
		battle.applyGridState(("8:1:25:0:0:0" + ":3".repeat(56)).split(":"));
		// Steps frames while the battle stays in state 11, capped at 1000, then expects state 9
		// with the opponent at zero hp.
		for (int i = 0; i < 1000 && battle.getState() == 11; i++) {
			battle.updateBattleFrame();
		}
		assertEquals(9, battle.getState());
		assertEquals(0, right.hp);
	}

	@Test
	public void aPillarStaysWhileOnScreenAndMovesOnOnceItHasScrolledPast() {
		PillarEntity pillar = new PillarEntity(game);
		pillar.posX = 100;
		pillar.update();
		assertEquals(100f, pillar.posX, 0f);
		int width = pillar.frameWidth;
		// One pixel past the left edge it wraps to 911 minus its width; for example, width 50
		// lands at 861.
		pillar.posX = -width - 1;
		pillar.update();
		assertEquals(911f - width, pillar.posX, 0f);
	}

	@Test
	public void shopLabelsAndPricesComeFromTheShopFiles() {
		ShopCatalog shop = game.getShopCatalog();
		ShortSword sword = new ShortSword("long_sword_silver", game);
		sword.value = 3;
		assertEquals("LONG SWORD +3", shop.describe(sword));
		assertEquals(320, shop.priceOf(sword));
		HealthPotion potion = new HealthPotion("health_25", game);
		assertEquals("HEALTH POTION 25", shop.describe(potion));
		assertEquals(50, shop.priceOf(potion));
		assertEquals("HEALTH RING 5", shop.describe(new HealthRing("health_5_ring", game)));
	}

	@Test
	public void propsGiveTheirValuesAndFramesFromTheirGfxAndAnimFiles() throws Exception {
		game.getPropertyLoader().loadAnimationSet("purple_snake");
		assertEquals("8", game.getPropertyLoader().getProperties("purple_snake").get("HP"));
		List<AtlasFrame> animations = game.getAnimationCache().getAnimation("purple_snake");
		assertEquals("default", animations.get(0).getName());
		assertTrue(game.getTextureRegistry().getResource(animations.get(0).getFrameId(0)) != null);
	}
}
