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
        // Follows the first fighter whose hp is not positive: profile, then left hero, else that
        // hero's opponent. Centred above its head, converted to screen position by the scroll
        // offset.
        if (alive) {
            Player2 hero = game.getProfile();
            if (hero.hp > 0) {
                hero = game.getInputHandler().getLeftHero();
                if (hero.hp > 0) {
                    hero = game.getInputHandler().getOpponent(hero);
                }
            }
            posX = hero.posX + (hero.frameWidth / 2) - (frameWidth / 2);
            posY = hero.posY - frameHeight;
            posX -= game.getInputHandler().getScrollX();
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
