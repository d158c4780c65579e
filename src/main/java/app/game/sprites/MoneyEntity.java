/*
 * Defines a money pickup of kind 5 whose value comes from a VALUE property. Its update is empty,
 * so it neither moves nor animates.
 */
package app.game.sprites;

import java.util.Iterator;
import java.util.Map;

import app.engine.ServiceLocator;

public class MoneyEntity extends Entity
{
    public MoneyEntity(ServiceLocator game) {
        super("money", game);
        this.kind = 5;
    }

    @Override
    public String getType() {
        return "money";
    }

    @Override
    public void applyProperties(Map<String, String> properties) {
        Iterator<String> iterator = properties.keySet().iterator();
        while(iterator.hasNext()) {
            String key = iterator.next();
            if(key.equalsIgnoreCase("VALUE")) {
                // The key is matched case-insensitively. A non-numeric value throws
                // NumberFormatException out of the constructor, because applyProperties runs
                // outside load's try.
                this.value = Integer.parseInt(properties.get(key));
            }
        }
    }

    @Override
    public void update() {

    }

}
