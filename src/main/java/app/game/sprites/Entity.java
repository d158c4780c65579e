/*
 * Base class for sprites that holds position, velocity, a movement target, animation playback
 * state and general-purpose kind, countdown, value and state fields, plus a random UUID and an
 * alive flag. The constructor loads the named animation set and properties through the service
 * locator. If that throws, loadDefaults retries under the subclass's getType name and throws a
 * RuntimeException if that also fails. setAnimation picks an AtlasFrame by name, and advanceFrame,
 * called from update, steps its frames on a countdown. setTarget and reachedTarget drive
 * straight-line movement.
 */
package app.game.sprites;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.engine.ServiceLocator;
import render.text.AtlasFrame;

public abstract class Entity {

    public String name;

    protected ServiceLocator game;

    /**
     * Ticks left on the current frame; advanceFrame counts this down and moves to the next frame
     * when it reaches zero.
     */
    public int frameTimer;

    public int frameIndex, frameWidth, frameHeight, frameOffsetX, frameOffsetY;

    public float posX, posY;

    public float velX, velY;

    public int targetX, targetY;

    public AtlasFrame[] animations;

    /**
     * This is the index into animations of the playing animation. It is set to -1 before the first
     * setAnimation so that any name counts as a change.
     */
    public int animIndex;

    public int kind;

    public int countdown;

    public int value;

    public int state;

    public String uuid;

    public boolean alive;

    public Entity(String name, ServiceLocator game) {
        this.game = game;
        this.uuid = UUID.randomUUID().toString();
        this.alive = true;
        // load runs inside this constructor, so subclass overrides of applyProperties and getType
        // run before the subclass constructor body and can only rely on fields already set here.
        this.load(name);
    }

    // falls back to the type's defaults when the named resources cannot be loaded
    public void load(String name) {
        this.name = name;
        // The try also covers setAnimation("default"), so a set that lacks a "default" animation
        // also falls back to loadDefaults.
        try {
            game.getPropertyLoader().loadAnimationSet(name);
            List<AtlasFrame> frames = game.getAnimationCache().getAnimation(name);
            if(frames != null) {
                this.animIndex = -1;
                this.animations = frames.toArray(new AtlasFrame[frames.size()]);
                setAnimation("default");
            }
        } catch (Exception e) {
            loadDefaults();
            return;
        }
        // This is outside the try, so a failing applyProperties propagates instead of triggering
        // the fallback.
        applyProperties(game.getPropertyLoader().getProperties(name));
    }

    public void loadDefaults()
    {
        this.name = getType();
        try
        {
            game.getPropertyLoader().loadAnimationSet(name);
            List<AtlasFrame> frames = game.getAnimationCache().getAnimation(name);
            if(frames != null) {
                this.animIndex = -1;
                this.animations = frames.toArray(new AtlasFrame[frames.size()]);
                setAnimation("default");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();

            // The cause is kept, so construction fails with both the message and the underlying
            // load error.
            throw new RuntimeException(this.name + ": default properties are missing!", e);
        }
        applyProperties(game.getPropertyLoader().getProperties(name));
    }

    public int getFrameDuration() {
        // Returns the current frame's id from the playing animation, as reported by getFrameId.
        return this.animations[this.animIndex].getFrameId(this.frameIndex);
    }

    public abstract String getType();

    public abstract void applyProperties(Map<String, String> properties);

    public void setAnimation(String name) {
        // Names match case-insensitively. Choosing the animation that is already playing returns
        // without restarting it. Otherwise frame 0's timer and offsets and the animation's size
        // are loaded.
        for(int i = 0; i < this.animations.length; i++) {
            if(this.animations[i].getName().equalsIgnoreCase(name)) {
                if(animIndex == i) {
                    return;
                }
                animIndex = i;
                frameIndex = 0;
                frameTimer = this.animations[animIndex].getFrameTime(frameIndex);
                frameWidth = this.animations[animIndex].width;
                frameHeight = this.animations[animIndex].height;
                frameOffsetX = this.animations[animIndex].getOffsetX(frameIndex);
                frameOffsetY = this.animations[animIndex].getOffsetY(frameIndex);
                return;
            }
        }

        throw new RuntimeException("Animation "+name+" for "+this.name+" does not exist");
    }

    // velocity points towards the target, normalised by the Manhattan distance and scaled by speed
    public void setTarget(int x, int y, float speed) {
        this.targetX = x;
        this.targetY = y;
        this.velX = targetX - posX;
        this.velY = targetY - posY;
        // For example, moving from (0,0) to (30,10) at speed 4 gives a length of 40 and a velocity
        // of (3,1), so |velX|+|velY| always equals speed. A zero length gives zero velocity
        // instead of dividing by zero.
        double length = Math.abs(velX) + Math.abs(velY);
        if(length != 0.0) {
            velX /= length;
            velY /= length;
        } else {
            velX = 0.0F;
            velY = 0.0F;
        }
        velX *= speed;
        velY *= speed;
    }

    public void advanceFrame() {
        // The pre-decrement means a frame time of 1 advances on every call. frameWidth and
        // frameHeight are not refreshed here, because they change only when the animation changes.
        if (--this.frameTimer <= 0) {
            this.frameIndex += 1;
            if (this.frameIndex >= this.animations[this.animIndex].getCount()) {
                this.frameIndex = 0;
            }
            this.frameTimer = this.animations[this.animIndex].getFrameTime(this.frameIndex);
            this.frameOffsetX = this.animations[this.animIndex].getOffsetX(this.frameIndex);
            this.frameOffsetY = this.animations[this.animIndex].getOffsetY(this.frameIndex);
        }
    }

    public void update() {
        advanceFrame();
    }

    public boolean reachedTarget() {
        // Arrival means each axis is within one velocity step of the target; the position then
        // snaps exactly onto it. On an axis with zero velocity, the position must already equal
        // the target.
        if (Math.abs(this.posX - this.targetX) <= Math.abs(this.velX) && Math.abs(this.posY - this.targetY) <= Math.abs(this.velY)) {
            this.posX = targetX;
            this.posY = targetY;
            return true;
        }
        return false;
    }

}
