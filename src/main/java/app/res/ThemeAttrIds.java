package app.res;

import com.lorlezo.match3warriors.R;

/**
 * The app's own theme attributes (res/values/attrs.xml) read by ThemeOverlayHelper.
 */
public final class ThemeAttrIds {
	public static final int theme = R.attr.theme;
	public static final int themeOverlay = R.attr.themeOverlay;
}
