package app.input;

import android.view.MotionEvent;

/**
 * The touch input source. The view feeds it from the UI thread in 480x800 layout coordinates;
 * screens take one TouchEvent a frame on the GL thread.
 */
public class Settings {

	private int x = -500;
	private int y = -500;
	private boolean pressed;
	private boolean down;
	private int currentX = -500;
	private int currentY = -500;

	/**
	 * action is MotionEvent.getActionMasked(). Up and cancel lift the finger; a cancel leaves no
	 * event, so it cannot tap. Any other action is a finger down at x, y. A newer event replaces
	 * one not yet taken.
	 */
	public synchronized void onTouch(final int action, final int x, final int y) {
		final boolean cancel = action == MotionEvent.ACTION_CANCEL;
		down = !cancel && action != MotionEvent.ACTION_UP;
		this.x = cancel ? -500 : x;
		this.y = cancel ? -500 : y;
		pressed = down;
		currentX = down ? x : -500;
		currentY = down ? y : -500;
	}

	/**
	 * Takes the pending event: a later poll reports x, y as -500 until the next touch arrives.
	 */
	public synchronized TouchEvent poll() {
		final TouchEvent event = new TouchEvent(x, y, pressed, currentX, currentY);
		x = -500;
		y = -500;
		return event;
	}

	/**
	 * Whether a finger is on the screen now.
	 */
	public synchronized boolean isDown() {
		return down;
	}

}
