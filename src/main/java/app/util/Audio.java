package app.util;

import java.util.HashMap;
import java.util.Map;

import app.assets.AssetLoader;
import app.crash.CrashReportException;

/**
 * The game's text table. Keys are the English texts in upper case; a translation is read from
 * data/strings/&lt;locale&gt;.dat ("KEY=Text" lines) when that file exists, and a key without a
 * translation is shown as it is.
 */
public class Audio {

	private final Map<String, String> texts = new HashMap<String, String>();

	public Audio(final String locale, final AssetLoader reader) {
		if (locale == null) {
			return;
		}
		try {
			for (String line : reader.read("data/strings/" + locale + ".dat").split("\n")) {
				int separator = line.indexOf('=');
				if (separator > 0) {
					texts.put(line.substring(0, separator), line.substring(separator + 1));
				}
			}
		} catch (CrashReportException e) {
			// No table for this locale: the keys are shown.
		}
	}

	public String get(final String key) {
		String text = texts.get(key);
		return text != null ? text : key;
	}

	public String getString(final String key) {
		return get(key);
	}

	public String translate(final String key) {
		return get(key);
	}

	public String localize(final String key) {
		return get(key);
	}

	public String lookup(final String key) {
		return get(key);
	}

	public String resolve(final String key) {
		return get(key);
	}
}
