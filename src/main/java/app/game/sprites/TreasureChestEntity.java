/*
 * Defines a chest whose contents depend on progress. When the platform's current level is above
 * the levels completed in config, it holds a health ring chosen by level band; otherwise it holds
 * money of the given amount. It declares its own contents field, which hides ChestEntity's, and
 * overrides update to drop that field without the creak sound.
 */
package app.game.sprites;

import java.util.Map;

import app.battle.BillingState;
import app.battle.ShopCatalog;
import app.engine.ServiceLocator;

public class TreasureChestEntity extends ChestEntity
{
    private final Entity contents;

    public TreasureChestEntity(int money, ServiceLocator game) {
        super(money, game);
        BillingState billingState = game.getPlatform();
        this.kind = 3;
        // A ring is chosen only when the level exceeds the levels completed. Otherwise the
        // chest holds the given money.
        if(game.getConfig().getLevelsCompleted() < billingState.getLevel()) {
            ShopCatalog catalog = game.getShopCatalog();
            // every 10 levels select the next ring, capped at the fifth
            switch(billingState.getLevel() / 10)
            {
                // For example, level 7 gives band 0 and ring 0, level 25 gives band 2, and any
                // level of 40 or more uses ring 4.
                case 0:
                    this.contents = new HealthRing(catalog.ringId(0), game);
                    break;
                case 1:
                    this.contents = new HealthRing(catalog.ringId(1), game);
                    break;
                case 2:
                    this.contents = new HealthRing(catalog.ringId(2), game);
                    break;
                case 3:
                    this.contents = new HealthRing(catalog.ringId(3), game);
                    break;
                default:
                    this.contents = new HealthRing(catalog.ringId(4), game);
                    break;
            }
        } else {
            this.contents = new MoneyEntity(game);
            this.contents.value = money;
        }
    }

    @Override
    public void update() {
        // Moving on to state 2 makes the drop happen only once.
        if(this.state == 1) {
            game.getBattleState().dropItem(this.contents);
            setAnimation("open");
            this.state = 2;
        }
        advanceFrame();
    }

    @Override
    public String getType() {
        return "chest";
    }

    @Override
    public void applyProperties(Map<String, String> properties) {

    }
}
