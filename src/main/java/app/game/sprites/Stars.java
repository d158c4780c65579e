/*
 * Sprite that stays idle until alive is set, then each frame follows one fighter, centered above
 * its head in screen coordinates.
 */
package app.game.sprites;

import java.util.Map;

import app.engine.ServiceLocator;

public class Stars extends Entity {

    public Stars(ServiceLocator serviceLocator) {
        super("stars", serviceLocator);
        kind = 9;
    }

    @Override
    public void update() {
        if (alive) {
            // Follows the player if its hp is 0 or less, else the left hero if that one is beaten,
            // else that hero's opponent.
            Player2 hero = game.getPlayer();
            if (hero.hp > 0) {
                hero = game.getBattleState().getLeftHero();
                if (hero.hp > 0) {
                    hero = game.getBattleState().getOpponent(hero);
                }
            }
            posX = hero.posX + (hero.frameWidth / 2) - (frameWidth / 2);
            posY = hero.posY - frameHeight;
            posX -= game.getBattleState().getScrollX();
            advanceFrame();
        }
    }

    @Override
    public String getType() {
        return "stars";
    }

    @Override
    public void applyProperties(Map<String, String> map) {

    }

}
