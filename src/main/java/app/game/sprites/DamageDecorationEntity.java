/*
 * Defines a decoration sprite with public drawing offsets and a hitFlash flag. Each update
 * advances the animation and clears hitFlash when the animation wraps back to its first frame.
 */
package app.game.sprites;

import java.util.Map;

import app.engine.ServiceLocator;

public class DamageDecorationEntity extends Entity
{

    public DamageDecorationEntity(ServiceLocator game) {
        super("damage_decoration", game);
    }

    public float offsetX;

    public float offsetY;

    public boolean hitFlash;

    @Override
    public void update() {
        // The frame before advancing is kept so that a wrap to frame 0 can be told apart from
        // staying on frame 0. With a one-frame animation the index stays 0, so hitFlash is never
        // cleared here.
        int beforeFrame = frameIndex;
        advanceFrame();
        // the flash ends once the animation wraps back to its first frame
        if(frameIndex == 0 && beforeFrame != 0) {
            hitFlash = false;
        }
    }

    @Override
    public String getType() {
        return "damage_decoration";
    }

    @Override
    public void applyProperties(Map<String, String> properties) {

    }
}
