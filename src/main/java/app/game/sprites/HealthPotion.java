/*
 * Item entity with a fixed type string whose only settable property is its integer value, taken
 * from a VALUE key matched case-insensitively.
 */
package app.game.sprites;

import java.util.Map;
import java.util.Set;

import app.engine.ServiceLocator;

public class HealthPotion extends Entity {

    public HealthPotion(String name, ServiceLocator serviceLocator) {
        super(name, serviceLocator);
        kind = 8;
    }

    @Override
    public String getType() {
        return "health_10";
    }

    @Override
    public void applyProperties(Map<String, String> map) {
        Set<String> keys = map.keySet();
        for(String key : keys) {
            if(key.equalsIgnoreCase("VALUE")) {
                // A non-numeric value makes parseInt throw NumberFormatException.
                value = Integer.parseInt(map.get(key));
            }
        }
    }

}
