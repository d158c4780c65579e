/*
 * Holds one textured rectangle for drawing a glyph. setGlyph places the four corners at (0,0),
 * (w,0), (0,h) and (w,h), maps the glyph's atlas coordinates to them in that order and keeps its
 * texture id.
 */
package render.text;

public class GlyphQuad {
	
	public final float[] vertices = new float[12];
	public final float[] texCoords = new float[8];
	public int width;
	public int height;
	public boolean visible;
	private int textureId;

	public GlyphQuad(final Glyph glyph) {
		super();
		setGlyph(glyph);
	}
	
	public GlyphQuad() {
	}

	public void setGlyph(final Glyph glyph) {
		width = glyph.width;
		height = glyph.height;
		vertices[3] = width;
		vertices[7] = height;
		vertices[9] = width;
		vertices[10] = height;
		texCoords[0] = texCoords[4] = glyph.coordX1;
		texCoords[1] = texCoords[3] = glyph.coordY1;
		texCoords[5] = texCoords[7] = glyph.coordY2;
		texCoords[2] = texCoords[6] = glyph.coordX2;
		textureId = glyph.textureId;
	}

	public int getTextureId() {
		return textureId;
	}
	
}
