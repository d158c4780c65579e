/*
 * Plain mutable rectangle: position x, y plus width and height.
 */
package app.battle;

public class RectBounds {
	
	public int x;
	public int y;
	public int width;
	public int height;
	
	
}
