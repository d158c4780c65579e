/*
 * Ring item entity with a fixed type string; its integer value, set from a case-insensitive VALUE
 * key, selects the bonus Player2 applies for it.
 */
package app.game.sprites;

import java.util.Map;
import java.util.Set;

import app.engine.ServiceLocator;

public class HealthRing extends Entity {

    public HealthRing(String name, ServiceLocator serviceLocator) {
        super(name, serviceLocator);
        kind = 10;
    }

    @Override
    public String getType() {
        return "health_5_ring";
    }

    @Override
    public void applyProperties(Map<String, String> map) {
        Set<String> keys = map.keySet();
        for(String key : keys) {
            if(key.equalsIgnoreCase("VALUE")) {
                // Non-numeric text makes parseInt throw NumberFormatException.
                value = Integer.parseInt(map.get(key));
            }
        }
    }


}
