package render.text;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL11;

/**
 * Texture uploads on the GL context it was given. Its calls need the thread that owns the context.
 */
public class GlState implements TextureLoader2 {

	private final GL11 gl;

	public GlState(final GL11 gl) {
		this.gl = gl;
	}

	/**
	 * Reads and closes the stream; the bitmap is recycled once GL holds its own copy.
	 */
	@Override
	public int loadTexture(final InputStream in, final boolean smooth) throws IOException {
		final Bitmap bmp;
		try (InputStream is = in) {
			bmp = BitmapFactory.decodeStream(is);
		}
		final int id = upload(gl, bmp, smooth);
		bmp.recycle();
		return id;
	}

	/**
	 * Uploads the bitmap to a new texture with edge clamping, filtered linearly or, with smooth
	 * false, nearest. Returns the texture name.
	 */
	public static int upload(final GL11 gl, final Bitmap bmp, final boolean smooth) {
		final int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		gl.glBindTexture(GL11.GL_TEXTURE_2D, ids[0]);
		final int filter = smooth ? GL11.GL_LINEAR : GL11.GL_NEAREST;
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bmp, 0);
		return ids[0];
	}

}
