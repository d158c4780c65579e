package app.ui;

/**
 * One frame's touch as the buttons see it. pressed, held and consumed are one value under the
 * names the callers use: the finger is still down, so the touch cannot tap a button yet.
 */
public class Pointer {

	public final int x;
	public final int y;
	public final boolean pressed;
	public final boolean held;
	public final boolean consumed;

	public Pointer(final int x, final int y, final boolean pressed) {
		this.x = x;
		this.y = y;
		this.pressed = this.held = this.consumed = pressed;
	}

}
