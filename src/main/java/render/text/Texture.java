package render.text;

/**
 * An uploaded GL texture: its name, pixel size and the part of it that holds the image.
 */
public class Texture {

	public final int id;
	public final int width;
	public final int height;
	public final float u1;
	public final float v1;
	public final float u2;
	public final float v2;

	public Texture(final int id, final int width, final int height, final float u1, final float v1, final float u2, final float v2) {
		this.id = id;
		this.width = width;
		this.height = height;
		this.u1 = u1;
		this.v1 = v1;
		this.u2 = u2;
		this.v2 = v2;
	}

}
