/*
 * Sword item entity with a fixed type; it ignores properties, and Player2 multiplies its value
 * into attack damage.
 */
package app.game.sprites;

import java.util.Map;

import app.engine.ServiceLocator;

public class ShortSword extends Entity {

    public ShortSword(String name, ServiceLocator serviceLocator) {
        super(name, serviceLocator);
        kind = 6;
    }

    @Override
    public String getType() {
        return "short_sword_brown";
    }

    @Override
    public void applyProperties(Map<String, String> map) {

    }
}
