/*
 * Defines a battle point marker entity of kind 11 that loads the "battle_point" animation set and
 * ignores its properties.
 */
package app.game.sprites;

import java.util.Map;

import app.engine.ServiceLocator;

public class BattlePointEntity extends Entity
{
    public BattlePointEntity(ServiceLocator game) {
        super("battle_point", game);
        this.kind = 11;
    }

    @Override
    public void update() {

    }

    @Override
    public String getType() {
        return "battle_point";
    }

    @Override
    public void applyProperties(Map<String, String> properties) {

    }
}
