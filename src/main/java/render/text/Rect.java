package render.text;

/**
 * A rectangle in layout units: text bounds, or a clip area in window pixels with y measured from
 * the bottom.
 */
public class Rect {

	public int x;
	public int y;
	public int width;
	public int height;

}
