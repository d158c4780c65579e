/*
 * Models one short-lived coloured point: spawn places it and picks a random velocity, lifetime and
 * colour, then each update moves it, counts the lifetime down and lowers alpha.
 */
package app.battle;

import app.util.RandomUtil;

public class Particle {

    public boolean alive;
    public float x;
    public float y;
    private float dx;
    private float dy;
    public int red;
    public int green;
    public int blue;
    public float alpha;
    private int life;
    private float alphaStep;

    public void update() {
        this.x += this.dx;
        this.y += this.dy;
        this.life--;
        if (this.life <= 0) {
            this.alive = false;
        }
        this.alpha -= this.alphaStep;
    }

    public void spawn(int startX, int startY) {
        this.x = startX;
        this.y = startY;
        this.dx = RandomUtil.nextInt(10);
        // Each axis takes a random whole step, a random sign and a division by ten, so a draw of 7
        // gives -0.7 or 0.7 per update.
        this.dx *= RandomUtil.nextInt(2) == 0 ? -1.0f : 1.0f;
        this.dx /= 10.0f;
        this.dy = RandomUtil.nextInt(10);
        this.dy *= RandomUtil.nextInt(2) != 0 ? 1.0f : -1.0f;
        this.dy /= 10.0f;
        this.alpha = 1.0f;
        // Fades out fully over its random lifetime.
        this.alphaStep = 1.0f / (this.life = RandomUtil.nextInt(30, 60));
        // A lifetime of 40 gives an alphaStep of 0.025, so alpha nears zero on the update that
        // clears alive.
        this.alive = true;
        // Indexes 0 to 3 give red, green, blue or magenta; any other value gives yellow.
        int colourIndex = RandomUtil.nextInt(5);
        if (colourIndex == 0) {
            this.red = 255;
            this.green = 0;
            this.blue = 0;
        } else if (colourIndex == 1) {
            this.red = 0;
            this.green = 255;
            this.blue = 0;
        } else if (colourIndex == 2) {
            this.red = 0;
            this.green = 0;
            this.blue = 255;
        } else if (colourIndex == 3) {
            this.red = 255;
            this.green = 0;
            this.blue = 255;
        } else {
            this.red = 255;
            this.green = 255;
            this.blue = 0;
        }
    }
}
