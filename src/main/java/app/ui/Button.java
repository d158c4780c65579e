package app.ui;

import render.text.GlyphQuad;
import render.text.TextureLoader;

/**
 * A tappable image. Its size is the first image's size; the screen places it through x and y.
 * The image fields are fixed at construction, so their several names always agree.
 */
public class Button {

	public int x;
	public int y;
	public final int width;
	public final int height;
	public boolean disabled;
	public final GlyphQuad image;
	public final GlyphQuad icon;
	public final GlyphQuad texture;
	public final GlyphQuad enabledTexture;
	public final GlyphQuad pressedImage;
	public final GlyphQuad pressedTexture;
	public final GlyphQuad disabledTexture;

	public Button(final String imagePath, final TextureLoader textures) {
		this(imagePath, null, textures);
	}

	/**
	 * The second image is the button's other look (pressed, off or disabled); null when absent.
	 */
	public Button(final String imagePath, final String secondPath, final TextureLoader textures) {
		image = icon = texture = enabledTexture = textures.load(imagePath, true);
		pressedImage = pressedTexture = disabledTexture = secondPath == null ? null : textures.load(secondPath, true);
		width = image.width;
		height = image.height;
	}

}
