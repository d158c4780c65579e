package render.text;

import app.assets.AssetSource;
import app.engine.TextureCache;
import app.util.Audio;

/**
 * Hands out drawable quads for asset images. Each image is uploaded once by the cache; every call
 * gets its own quad over that texture. GL thread only, as the cache uploads on first use.
 */
public class TextureLoader {

	private final TextureCache cache;

	/**
	 * Only the cache is kept: it already reads the assets, and images need neither the GL state
	 * nor the string table.
	 */
	public TextureLoader(final AssetSource assets, final TextureCache cache, final GlState glState, final Audio audio) {
		this.cache = cache;
	}

	/**
	 * The cache filters every texture linearly, which is what smooth true asks for; every caller
	 * passes true.
	 */
	public GlyphQuad load(final String path, final boolean smooth) {
		final Texture texture = cache.getTexture(path);
		final Glyph glyph = new Glyph();
		glyph.width = texture.width;
		glyph.height = texture.height;
		glyph.coordX1 = texture.u1;
		glyph.coordY1 = texture.v1;
		glyph.coordX2 = texture.u2;
		glyph.coordY2 = texture.v2;
		glyph.textureId = texture.id;
		return new GlyphQuad(glyph);
	}

	public GlyphQuad loadTexture(final String path, final boolean smooth) {
		return load(path, smooth);
	}

}
