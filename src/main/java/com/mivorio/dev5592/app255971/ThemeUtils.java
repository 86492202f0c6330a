package com.mivorio.dev5592.app255971;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource that a theme attribute names, e.g. a style, or 0 when the theme leaves it unset.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colorPrimary of a theme or style, for getPrimaryColor.
     */
    public static TypedArray obtainThemeArray(Context context, int themeRes) {
        return context.obtainStyledAttributes(themeRes, new int[] {R.attr.colorPrimary});
    }

    /**
     * Reads and recycles the array of obtainThemeArray; white when the style sets no colorPrimary.
     */
    public static int getPrimaryColor(TypedArray array) {
        int color = array.getColor(0, Color.WHITE);
        array.recycle();
        return color;
    }
}
