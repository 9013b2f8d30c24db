package com.dalvitix.dev36.nigerianmusicandartistes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app theme and from the toolbar theme it names (R.attr.toolbar_theme).
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style resource a theme attribute points at, or 0 when the attribute is not set. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context that carries the given style on top of the context's theme. */
    public static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The primary text and icon colour of the context's theme. */
    public static int getForegroundColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The secondary (inactive) text and icon colour of the context's theme, or the fallback. */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getAttrColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour of a theme attribute (e.g. R.attr.colorPrimary), 0 when it is not set. */
    public static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    private static int getAttrColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        // getColor gives the default colour of a colour state list.
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }
}
