/*
 * Defines a door scenery entity of kind 9 that is usually closed and sometimes open. Once it has
 * scrolled fully past the left edge, it jumps 1824 ahead and picks its look again.
 */
package app.game.sprites;

import java.util.Map;

import app.engine.ServiceLocator;
import app.util.RandomUtil;

public class DoorEntity extends Entity
{
    public DoorEntity(ServiceLocator game) {
        super("door", game);
        this.kind = 9;
        // Only a zero roll gives "open"; every other roll keeps "default".
        setAnimation(RandomUtil.nextInt(4) != 0 ? "default" : "open");
    }

    @Override
    public void update() {
        if(this.posX + this.frameWidth < game.getBattleState().getScrollX()) {
            this.posX += 1824f;
            setAnimation(RandomUtil.nextInt(4) != 0 ? "default" : "open");
        }
    }

    @Override
    public String getType() {
        return "door";
    }

    @Override
    public void applyProperties(Map<String, String> properties) {

    }
}
