/*
 * Bundles the font, colour, text, size, alignment, alpha and two rectangles of a single text draw
 * into final fields set once.
 */
package render.text;

/**
 * One queued text draw, kept until FontRenderer.flush. The rectangles are held, not copied.
 */
public class TextCommand {

	public final int fontId;
	public final int colorIndex;
	public final String text;
	public final int fontSize;
	/**
	 * This is the same Rect object the caller passed, so editing it before the queue is flushed
	 * alters this command as well.
	 */
	public final Rect bounds;
	public final int vAlign;
	public final int hAlign;
	public final float alpha;
	public final Rect clip;

	public TextCommand(final int fontId, final int colorIndex, final String text, final int fontSize, final Rect bounds,
			final int vAlign, final int hAlign, final float alpha, final Rect clip) {
		this.fontId = fontId;
		this.colorIndex = colorIndex;
		this.text = text;
		this.fontSize = fontSize;
		this.bounds = bounds;
		this.vAlign = vAlign;
		this.hAlign = hAlign;
		this.alpha = alpha;
		this.clip = clip;
	}

}
