/*
 * Keeps one floating number that start launches from a sprite's centre and update moves under
 * gravity until it passes y = 800.
 */
package app.battle;

import app.util.RandomUtil;

/**
 * Floating number that jumps up from a sprite and then falls off screen.
 */
public class DamageText {
    public boolean alive;
    public float posX, posY;
    public float velocityX, velocityY;
    public int kind;
    public String text;

    public void update() {
        // Gravity of 0.6 per frame, capped at 12 per frame. From the start speed of -6 the text
        // rises for 10 frames before falling.
        this.velocityY += 0.6;
        if (this.velocityY >= 12f) {
            this.velocityY = 12f;
        }

        this.posX += this.velocityX;
        this.posY += this.velocityY;

        if (this.posY >= 800f) {
            this.alive = false;
        }
    }

    public void start(String text, int kind, int frameX, int frameY, int frameWidth, int frameHeight) {
        this.text = text;
        // Aims 25 pixels up and left of the frame centre. A 50 by 60 frame at (100, 200) gives
        // (100, 205).
        this.posX = frameX + frameWidth / 2;
        this.posY = frameY + frameHeight / 2;
        this.posX -= 25f;
        this.posY -= 25f;

        this.kind = kind;
        this.velocityY = -6f;
        // Horizontal drift is a random tenth-pixel amount with a random sign, so texts shown
        // together spread apart.
        this.velocityX = RandomUtil.nextInt(20) / 10f;
        this.velocityX *= (RandomUtil.nextInt(2) == 0 ? -1 : 1);

        this.alive = true;
    }


}
