package app.battle;

/**
 * A score number shown over a matched run for a while. Board writes active, style, runWidth and
 * runHeight; screens read them as visible, color, width and height, which
 * update copies over.
 */
public class Popup {

	public boolean active;
	public boolean visible;
	public String text;
	public int style;
	public int color;
	public int x;
	public int y;
	public int runWidth;
	public int runHeight;
	public int width;
	public int height;
	public int duration;

	/**
	 * One frame: counts the duration down and ends the popup at zero.
	 */
	public void update() {
		if (--duration <= 0) {
			active = false;
		}
		visible = active;
		color = style;
		width = runWidth;
		height = runHeight;
	}

}
