/*
 * Wraps a Context in a ThemeContext whose style comes from the themeOverlay attribute, resolved
 * through the view attributes, the default style attribute and the default style resource. When
 * that style is non-zero and the context is not already a ThemeContext with the same style, it
 * builds the wrapper. It then applies the theme from android:theme, or from the app theme
 * attribute when that is absent, forcing it on top. Otherwise the original context is returned
 * unchanged.
 */
package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ui.view.ThemeContext;

import app.res.ThemeAttrIds;

public class ThemeOverlayHelper {
    /**
     * Order matters: index 0 is android:theme and index 1 is the app theme attribute, matching the
     * getResourceId indexes below.
     */
    private static final int[] themeAttrs = {
            android.R.attr.theme,
            ThemeAttrIds.theme
    };
    private static final int[] styleAttrs = {
            ThemeAttrIds.themeOverlay
    };

    private static int getThemeResId(Context context, AttributeSet attrs) {
        int themeId = 0;
        TypedArray attributes = context.obtainStyledAttributes(attrs, themeAttrs);
        themeId = attributes.getResourceId(0, 0);
        int appThemeId = attributes.getResourceId(1, 0);
        // The array is recycled only after both ids have been read, because a TypedArray cannot be
        // used after recycle.
        attributes.recycle();
        // android:theme wins when it is set; the app attribute is used only as a fallback.
        if (themeId == 0) {
            return appThemeId;
        }
        return themeId;
    }

    private static int getStyleResId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int style = 0;
        TypedArray attributes = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        style = attributes.getResourceId(0, 0);
        attributes.recycle();
        // This returns 0 when themeOverlay is set nowhere, which tells wrapWithStyle to leave the
        // context alone.
        return style;
    }

    public static Context wrapWithStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int style = getStyleResId(context, attrs, defStyleAttr, defStyleRes);
        // skip wrapping when the context already carries this style
        boolean isWrapped =
                context instanceof ThemeContext &&
                ((ThemeContext)context).getStyleResId() == style;
        if(style != 0 && !isWrapped) {
            Context newContext = new ThemeContext(context, style);
            // The theme id is read from the original context and attrs, not from the new wrapper.
            int themeResId = getThemeResId(context, attrs);
            if(0 != themeResId)
            {
                // Passing true forces the theme's values to override those already set in the
                // wrapper's theme.
                newContext.getTheme().applyStyle(themeResId, true);
            }
            return newContext;
        }
        return context;
    }
}
