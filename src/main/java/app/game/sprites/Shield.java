/*
 * Shield item entity with a fixed type; it ignores properties, and Player2 multiplies its value
 * into armor.
 */
package app.game.sprites;

import java.util.Map;

import app.engine.ServiceLocator;

public class Shield extends Entity {

    public Shield(String name, ServiceLocator serviceLocator) {
        super(name, serviceLocator);
        kind = 7;
    }

    @Override
    public String getType() {
        return "triangle_shield_red";
    }

    @Override
    public void applyProperties(Map<String, String> map) {

    }

}
