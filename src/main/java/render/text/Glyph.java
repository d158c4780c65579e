package render.text;

/**
 * One image in a texture: its place and size in the atlas, how a font character sits on the line,
 * and its texture coordinates.
 */
public class Glyph {

	public int atlasX;
	public int atlasY;
	public int width;
	public int height;
	public int offsetX;
	public int offsetY;
	public int advanceX;
	public int textureId;
	public float coordX1;
	public float coordY1;
	public float coordX2;
	public float coordY2;

}
