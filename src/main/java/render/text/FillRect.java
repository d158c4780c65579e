/*
 * Draws solid rectangles by handing position, size and colour straight to the canvas; draw only
 * forwards to fill, so both paint the whole area.
 */
package render.text;

/**
 * Solid rectangles. r, g and b run 0–255 and a 0–1.
 */
public class FillRect {

	public static void fill(final int x, final int y, final int w, final int h, final float r, final float g, final float b,
			final float a, final Canvas canvas) {
		canvas.fill(x, y, w, h, r, g, b, a);
	}

	public static void draw(final int x, final int y, final int w, final int h, final float r, final float g, final float b,
			final float a, final Canvas canvas) {
		fill(x, y, w, h, r, g, b, a, canvas);
	}

}
