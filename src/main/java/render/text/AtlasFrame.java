package render.text;

/**
 * Frame ids, times and offsets are kept in parallel arrays. getCount uses the length of frameIds,
 * so frameTimes, xOffsets and yOffsets must be at least as long. The arrays are kept as passed.
 */
public class AtlasFrame {

	public int height;
	public int width;
	private final int[] frameTimes;
	private final int[] frameIds;
	private final int[] xOffsets;
	private final int[] yOffsets;
	private final String name;
	
	public AtlasFrame(final String name, final int[] frameIds, final int[] frameTimes, final int[] xOffsets, final int[] yOffsets) {
		this.name = name;
		this.frameTimes = frameTimes;
		this.frameIds = frameIds;
		this.xOffsets = xOffsets;
		this.yOffsets = yOffsets;
	}
	
	public String getName() {
		return name;
	}

	public int getCount() {
		return frameIds.length;
	}
	
	public int getFrameId(final int index) {
		return frameIds[index];
	}
	
	public int getFrameTime(final int index) {
		return frameTimes[index];
	}
	
	public int getOffsetX(final int index) {
		return xOffsets[index];
	}
	
	public int getOffsetY(final int index) {
		return yOffsets[index];
	}

}
