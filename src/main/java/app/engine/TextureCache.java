/*
 * Loads asset images into GL textures once per path and returns the cached Texture afterwards; a
 * failed read surfaces as a RuntimeException wrapping the IOException.
 */
package app.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL11;

import app.assets.AssetSource;
import render.text.GlState;
import render.text.Texture;

public class TextureCache {
	
	private final Map<String, Texture> textures;
	private final GL11 gl;
	private final AssetSource assets;
	
	public TextureCache(AssetSource assets, GL11 gl) {
		this.textures = new HashMap<String, Texture>();
		this.assets = assets;
		this.gl = gl;
	}
	
	private Texture loadTexture(String path) throws IOException {
		InputStream stream = this.assets.getAssetManager().open(path);
		Bitmap bmp = BitmapFactory.decodeStream(stream);
		stream.close();
		
		// The bitmap is recycled only after the upload and after its width and height are read for
		// the Texture.
		int id = GlState.upload(gl, bmp, true);
		
		Texture tex = new Texture(id, bmp.getWidth(), bmp.getHeight(), 0, 0, 1, 1);
		
		this.textures.put(path, tex);
		
		bmp.recycle();
		
		return tex;
	}
	
	public Texture getTexture(String file) {
		// Paths are cached only on success, so a failing path is read again on each call.
		if(this.textures.containsKey(file))
			return this.textures.get(file);
		
		try {
			return loadTexture(file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
