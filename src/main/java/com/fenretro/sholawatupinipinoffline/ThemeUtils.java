package com.fenretro.sholawatupinipinoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the theme: what an attribute points at, colours, and a context in another theme.
 */
public class ThemeUtils {
    /** The resource id that the theme's attribute points at (a style, a colour, ...); 0 when unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();

        // Passing true follows attribute references to the end, so an attribute that points at
        // another attribute still yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    /** The context seen through the theme themeId (e.g. the toolbar theme, an overlay). */
    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The colour of a colour attribute of the context's theme (e.g. R.attr.colorPrimary). */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The secondary text colour of the context's theme, the dimmer one for inactive controls;
     * defaultColor when the theme has none.
     */
    public static int getSecondaryTextColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    /**
     * Gives defaultColor when the theme does not set attr.
     */
    private static int getColor(Context context, int attr, int defaultColor) {
        // A one-entry array, so the colour of attr is read at index 0.
        TypedArray attributes = context.obtainStyledAttributes(new int[] { attr });
        int color = attributes.getColor(0, defaultColor);

        // TypedArrays are pooled: recycle it once the colour is read, and never touch it after.
        attributes.recycle();
        return color;
    }
}
