/*
 * Moves progress between 0 and 1 by 1 / time per advance, running backwards when reset with
 * negative, and clamps and flags finished past the end.
 */
package render.text;

public class Tween {

	public float progress;
	public float x;
	public float y;
	public float z;
	private boolean finished;
	private float step;
	
	public void advance() {
		progress += step;
		// With time 4 the step is 0.25, so progress reaches exactly 1 on the fourth call but is
		// clamped and finished only on the fifth.
		if (step < 0 && progress < 0) {
			progress = 0;
			finished = true;
		} else if (step > 0 && progress > 1) {
			progress = 1;
			finished = true;
		}
	}
	
	public void reset(final float x, final float y, final float z, final float time, final boolean negative) {	
		this.x = x;
		this.y = y;
		this.z = z;
		progress = negative ? 1 : 0; 
		step = 1 / time;
		step *= (negative ? -1 : 1);
		finished = false;
	}

	public boolean isFinished() {
		return finished;
	}
	
}
