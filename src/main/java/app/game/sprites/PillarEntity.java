/*
 * Defines a pillar scenery entity of kind 9 that is usually full height and otherwise half or
 * quarter height at random. When it has scrolled off the left edge, it jumps 912 ahead, rerolls
 * its height and rests its bottom at y 283.
 */
package app.game.sprites;

import java.util.Map;

import app.engine.ServiceLocator;
import app.util.RandomUtil;

public class PillarEntity extends Entity {

    public PillarEntity(ServiceLocator game) {
        super("pillar", game);
        this.kind = 9;
        if(RandomUtil.nextInt(3) == 0)
            setAnimation(RandomUtil.nextInt(2) == 0 ? "half" : "quarter");
        else
            setAnimation("default");
    }

    @Override
    public void update() {
        if(this.posX + this.frameWidth < game.getBattleState().getScrollX()) {
            this.posX += 912f;
            if(RandomUtil.nextInt(3) == 0)
                setAnimation(RandomUtil.nextInt(2) == 0 ? "half" : "quarter");
            else
                setAnimation("default");
            // This is computed after setAnimation because frameHeight changes with the chosen
            // animation; for example, a 100-high frame gets posY 183.
            this.posY = 283 - this.frameHeight;
        }
    }

    @Override
    public String getType() {
        return "pillar";
    }

    @Override
    public void applyProperties(Map<String, String> properties) {

    }
}
