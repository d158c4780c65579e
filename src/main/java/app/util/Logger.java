package app.util;

import android.util.Log;

/**
 * Writes the game's messages to the Android log under one tag.
 */
public class Logger {

	private static final String TAG = "Match3Warriors";

	public void d(final String message) {
		Log.d(TAG, message);
	}

	public void debug(final String message) {
		d(message);
	}

	public void info(final String message) {
		Log.i(TAG, message);
	}

	public void log(final String message) {
		info(message);
	}

	public void logException(final Exception e) {
		Log.e(TAG, e.getMessage(), e);
	}
}
