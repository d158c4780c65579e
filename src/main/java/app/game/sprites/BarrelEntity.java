/*
 * Defines a barrel scenery entity of kind 9 that starts open or closed at random. Once it has
 * scrolled fully past the left edge of the battle view, it jumps 2736 ahead and picks its look
 * again.
 */
package app.game.sprites;

import java.util.Map;

import app.engine.ServiceLocator;
import app.util.RandomUtil;

public class BarrelEntity extends Entity
{
    public BarrelEntity(ServiceLocator game) {
        super("barrel", game);
        this.kind = 9;
        // Any non-zero roll gives "open", so only a zero roll gives "default".
        setAnimation(RandomUtil.nextInt(3) != 0 ? "open" : "default");
    }

    @Override
    public void update() {
        if(this.posX + this.frameWidth < game.getBattleState().getScrollX()) {
            this.posX += 2736f;
            setAnimation(RandomUtil.nextInt(3) != 0 ? "open" : "default");
        }
    }

    @Override
    public String getType() {
        return "barrel";
    }

    @Override
    public void applyProperties(Map<String, String> properties) {

    }
}
