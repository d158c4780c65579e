package render.text;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns an image stream into a GL texture and returns the texture name.
 */
public interface TextureLoader2 {

	/**
	 * With smooth false the texture is sampled nearest instead of linearly.
	 */
	int loadTexture(InputStream in, boolean smooth) throws IOException;

}
