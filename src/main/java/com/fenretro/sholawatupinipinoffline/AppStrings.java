package com.fenretro.sholawatupinipinoffline;

import android.content.Context;

/**
 * The app's name, for the "listening to ..." text when there is no track to name.
 */
public class AppStrings {
    /** The string id of the name to use. */
    public static int getSourceId(Context context) {
        // The context is not read; the id is always the app's name.
        return R.string.app_name;
    }

    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
