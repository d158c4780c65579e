/*
 * Plain holder for a frame rectangle, frame index and position, with no behaviour.
 */
package app.battle;

public class FrameBounds {
    public int frameX, frameY;
    public int frameWidth, frameHeight;
    public float posX, posY;
    public int frameIndex;
}
