/*
 * Implementations supply only read; readFile and readText forward to it unchanged, so all three
 * return and fail alike.
 */
package app.assets;

import app.crash.CrashReportException;

/**
 * Reads a whole asset file as text.
 */
public interface AssetLoader {

	String read(String path) throws CrashReportException;

	default String readFile(final String path) throws CrashReportException {
		return read(path);
	}

	default String readText(final String path) throws CrashReportException {
		return read(path);
	}
}
