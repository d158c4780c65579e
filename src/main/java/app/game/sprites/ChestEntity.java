/*
 * Defines a chest of kind 3 that holds a money entity worth the given amount. When something sets
 * its state to 1, the next update drops the money into the battle, plays a creak sound and
 * switches to the open animation.
 */
package app.game.sprites;

import java.util.Map;

import app.engine.ServiceLocator;

public class ChestEntity extends Entity {

    private final Entity contents;

    public ChestEntity(int money, ServiceLocator game) {
        super("chest", game);
        this.kind = 3;
        this.contents = new MoneyEntity(game);
        contents.value = money;
    }

    @Override
    public void update() {
        if(state == 1) {
            game.getBattleState().dropItem(contents);
            game.getSound().playSound("sound/362342__soundartist__creak-3-003.mp3");
            setAnimation("open");
            // Moving on to state 2 makes the drop and the sound happen only once.
            state = 2;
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
