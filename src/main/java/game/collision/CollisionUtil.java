/*
 * Tests whether two integer rectangles overlap, given each one's corner and size.
 */
package game.collision;

public class CollisionUtil
{
    public static boolean overlaps(int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY, int dstWidth,
            int dstHeight)
    {
        // The -1 makes right and bottom edges inclusive: x 0 with width 10 covers 0-9, so it
        // touches a rectangle starting at 9 but not one starting at 10.
        return (srcX + srcWidth - 1 >= dstX) && (dstX + dstWidth - 1 >= srcX) && (srcY + srcHeight - 1 >= dstY)
                && (dstY + dstHeight - 1 >= srcY);
    }
}
