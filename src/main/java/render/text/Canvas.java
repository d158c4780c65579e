package render.text;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * Draws quads straight away through GL ES 1 client arrays, in the layout space the screen's
 * matrix sets up. Colour and mirroring are one-shot: they apply to the next quad only.
 */
public class Canvas {

	private final GL11 gl;
	private final FloatBuffer vertexBuffer = newBuffer(8);
	private final FloatBuffer texBuffer = newBuffer(8);
	private final float[] vertices = new float[8];
	private final float[] texCoords = new float[8];
	private float red = 1f;
	private float green = 1f;
	private float blue = 1f;
	private float alpha = 1f;
	private boolean flipX;
	private int offsetX;
	private int offsetY;

	/**
	 * Each quad is drawn when asked for, so nothing is batched and the capacity is not needed.
	 */
	public Canvas(final int capacity, final GL11 gl) {
		this.gl = gl;
	}

	private static FloatBuffer newBuffer(final int floats) {
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * Starts a frame: textures and alpha blending on, vertex and texture coordinate arrays in use.
	 */
	public void begin() {
		gl.glEnable(GL11.GL_TEXTURE_2D);
		gl.glEnable(GL11.GL_BLEND);
		gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL11.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texBuffer);
	}

	public void beginFrame() {
		begin();
	}

	/**
	 * Moves everything drawn afterwards by x, y.
	 */
	public void translate(final int x, final int y) {
		offsetX = x;
		offsetY = y;
	}

	public void setOffset(final int x, final int y) {
		translate(x, y);
	}

	public void setOrigin(final int x, final int y) {
		translate(x, y);
	}

	/**
	 * r, g and b run 0–255 and a 0–1; the colour tints the next quad only.
	 */
	public void setColor(final float r, final float g, final float b, final float a) {
		red = r / 255f;
		green = g / 255f;
		blue = b / 255f;
		alpha = a;
	}

	/**
	 * Mirrors the next quad left to right within its own rectangle.
	 */
	public void setFlipX(final boolean flip) {
		flipX = flip;
	}

	public void setFlipped(final boolean flip) {
		setFlipX(flip);
	}

	/**
	 * Draws the quad with its top-left corner at x, y, then drops the one-shot colour and mirror.
	 */
	public void draw(final GlyphQuad quad, final int x, final int y) {
		for (int i = 0; i < 4; i++) {
			vertices[i * 2] = quad.vertices[i * 3] + x + offsetX;
			vertices[i * 2 + 1] = quad.vertices[i * 3 + 1] + y + offsetY;
		}
		System.arraycopy(quad.texCoords, 0, texCoords, 0, 8);
		if (flipX) {
			texCoords[0] = texCoords[4] = quad.texCoords[2];
			texCoords[2] = texCoords[6] = quad.texCoords[0];
		}
		texBuffer.put(texCoords).position(0);
		gl.glBindTexture(GL11.GL_TEXTURE_2D, quad.getTextureId());
		drawVertices(red, green, blue, alpha);
		red = green = blue = alpha = 1f;
		flipX = false;
	}

	public void drawQuad(final GlyphQuad quad, final int x, final int y) {
		draw(quad, x, y);
	}

	public void drawTexture(final GlyphQuad quad, final int x, final int y) {
		draw(quad, x, y);
	}

	public void drawImage(final GlyphQuad quad, final int x, final int y) {
		draw(quad, x, y);
	}

	public void drawGlyph(final GlyphQuad quad, final int x, final int y) {
		draw(quad, x, y);
	}

	/**
	 * A solid rectangle without texture; r, g and b run 0–255 and a 0–1. The one-shot colour is
	 * left for the next quad.
	 */
	void fill(final int x, final int y, final int w, final int h, final float r, final float g, final float b, final float a) {
		vertices[0] = vertices[4] = x + offsetX;
		vertices[2] = vertices[6] = x + offsetX + w;
		vertices[1] = vertices[3] = y + offsetY;
		vertices[5] = vertices[7] = y + offsetY + h;
		gl.glDisable(GL11.GL_TEXTURE_2D);
		drawVertices(r / 255f, g / 255f, b / 255f, a);
		gl.glEnable(GL11.GL_TEXTURE_2D);
	}

	private void drawVertices(final float r, final float g, final float b, final float a) {
		vertexBuffer.put(vertices).position(0);
		gl.glColor4f(r, g, b, a);
		gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Limits drawing to a window rectangle in pixels, y measured from the bottom.
	 */
	public void setClip(final int x, final int y, final int w, final int h) {
		gl.glEnable(GL11.GL_SCISSOR_TEST);
		gl.glScissor(x, y, w, h);
	}

	public void clip(final int x, final int y, final int w, final int h) {
		setClip(x, y, w, h);
	}

	public void pushClip(final int x, final int y, final int w, final int h) {
		setClip(x, y, w, h);
	}

	/**
	 * Drops the clip. Screens call it to close a clipped section and once more to end the frame.
	 */
	public void end() {
		gl.glDisable(GL11.GL_SCISSOR_TEST);
	}

	public void resetClip() {
		end();
	}

	public void clearClip() {
		end();
	}

	public void popClip() {
		end();
	}

	/**
	 * Back to white, unmirrored, no offset and no clip.
	 */
	public void restore() {
		setColor(255f, 255f, 255f, 1f);
		flipX = false;
		translate(0, 0);
		end();
	}

	public void reset() {
		restore();
	}

}
