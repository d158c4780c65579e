package app.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL11;

import app.assets.AssetSource;
import render.text.Texture;

/**
 * Uploads each asset image to a GL texture once and returns the cached texture afterwards. GL
 * calls here need the thread that owns the context.
 */
public class TextureCache {
	
	private final Map<String, Texture> textures;
	private final GL11 gl;
	private final AssetSource assets;
	
	public TextureCache(AssetSource assets, GL11 gl) {
		this.textures = new HashMap<String, Texture>();
		this.assets = assets;
		this.gl = gl;
	}
	
	/**
	 * Linear filtering with edge clamping. The bitmap is recycled after upload, since GL holds its
	 * own copy of the pixels.
	 */
	private Texture loadTexture(String prefix) throws IOException {
		Bitmap bmp = BitmapFactory.decodeStream(this.assets.getAssetManager().open(prefix));
		
		int[] buffers = new int[1];
		gl.glGenTextures(1, buffers, 0);
		gl.glBindTexture(GL11.GL_TEXTURE_2D, buffers[0]);
		
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
		
		GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bmp, 0);
		
		Texture tex = new Texture(buffers[0], bmp.getWidth(), bmp.getHeight(), 0, 0, 1, 1);
		
		this.textures.put(prefix, tex);
		
		bmp.recycle();
		
		return tex;
	}
	
	/**
	 * A failed read becomes a RuntimeException and nothing is cached, so a later call tries again.
	 */
	public Texture getTexture(String file) {
		if(this.textures.containsKey(file))
			return this.textures.get(file);
		
		try {
			return loadTexture(file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
