package com.torvalin.lagubetrandpeto;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Returns the resource id that the context's theme gives the attribute, or 0 if none.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Returns the colour that the context's theme gives the attribute, or 0 if none.
     */
    public static int colorFromAttr(Context context, int attr) {
        return readColor(context.getTheme(), attr, 0);
    }

    /**
     * Returns a new theme made of the given style.
     */
    public static Resources.Theme obtainTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    public static int readPrimaryColor(Resources.Theme theme) {
        return readColor(theme, R.attr.colorPrimary, 0);
    }

    public static int readSecondaryColor(Resources.Theme theme, int fallback) {
        return readColor(theme, R.attr.colorAccent, fallback);
    }

    private static int readColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
