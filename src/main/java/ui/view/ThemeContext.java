package ui.view;

import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * A context themed with one style, which it remembers so the same overlay is not applied twice.
 */
public class ThemeContext extends ContextThemeWrapper {
	private final int styleResId;

	public ThemeContext(final Context base, final int styleResId) {
		super(base, styleResId);
		this.styleResId = styleResId;
	}

	public int getStyleResId() {
		return styleResId;
	}
}
