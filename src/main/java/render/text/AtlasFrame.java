package render.text;

/**
 * Frame rectangles are kept in parallel arrays. getCount uses the length of xs, so ys, widths and
 * heights must be at least as long. The arrays are kept as passed.
 */
public class AtlasFrame {

	public int frameDelay;
	public int frameIndex;
	private final int[] ys;
	private final int[] xs;
	private final int[] widths;
	private final int[] heights;
	private final String name;
	
	public AtlasFrame(final String name, final int[] xs, final int[] ys, final int[] widths, final int[] heights) {
		this.name = name;
		this.ys = ys;
		this.xs = xs;
		this.widths = widths;
		this.heights = heights;
	}
	
	public String getName() {
		return name;
	}

	public int getCount() {
		return xs.length;
	}
	
	public int getX(final int index) {
		return xs[index];
	}
	
	public int getY(final int index) {
		return ys[index];
	}
	
	public int getWidth(final int index) {
		return widths[index];
	}
	
	public int getHeight(final int index) {
		return heights[index];
	}

}
