package app.input;

/**
 * A snapshot of the touch input taken once a frame. x, y are the position of the newest touch
 * event not yet taken, -500 for none; pressed (and held) is true when that event had the
 * finger down and false for a release. currentX, currentY (and the y aliases) are where the finger
 * is now, -500 when it is up. The aliases are fixed at construction, so they always agree.
 */
public class TouchEvent {

	public final int x;
	public final int y;
	public final boolean pressed;
	public final boolean held;
	public final int currentX;
	public final int currentY;
	public final int dragY;
	public final int touchY;

	public TouchEvent(final int x, final int y, final boolean pressed, final int currentX, final int currentY) {
		this.x = x;
		this.y = y;
		this.pressed = this.held = pressed;
		this.currentX = currentX;
		this.currentY = this.dragY = this.touchY = currentY;
	}

}
