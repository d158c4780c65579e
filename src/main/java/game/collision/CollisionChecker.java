/*
 * Tests whether a pointer hits a button. A consumed pointer or a disabled button never hits;
 * otherwise the button's rectangle is checked against a 5x5 box placed at the pointer's position.
 */
package game.collision;

import app.ui.Button;
import app.ui.Pointer;

public class CollisionChecker extends CollisionUtil
{

    public static boolean collides(Button button, Pointer pointer) {
        if(pointer.consumed) {
            return false;
        }
        int bx = button.x;
        int by = button.y;
        int bw = button.width;
        int bh = button.height;
        int px = pointer.x;
        int py = pointer.y;
        // the pointer is treated as a 5x5 area
        return !button.disabled && overlaps(bx, by, bw, bh, px, py, 5, 5);
    }

}
