/*
 * Loads a whole asset through the asset manager into memory in 4096-byte chunks, decodes it as
 * UTF-8 and returns it as one string; any read failure becomes a CrashReportException.
 */
package storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.assets.AssetLoader;
import app.assets.AssetSource;
import app.crash.CrashReportException;

/**
 * Reads asset files as UTF-8 text, with Windows line ends made plain.
 */
public class ConfigReader implements AssetLoader {

	private final AssetSource assets;

	public ConfigReader(final AssetSource assets) {
		this.assets = assets;
	}

	public String read(final String path) throws CrashReportException {
		try (InputStream input = assets.getAssetManager().open(path)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
				bytes.write(buffer, 0, count);
			}
			// Removing every \r turns \r\n into \n, but it also drops a lone carriage return.
			return bytes.toString("UTF-8").replace("\r", "");
		} catch (IOException e) {
			throw new CrashReportException(e);
		}
	}
}
