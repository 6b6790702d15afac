// Stand-in for the app's ad service (not rebuilt): its calls do nothing visible.
package com.fenretro.sholawatupinipinoffline;

import android.content.Context;
import android.widget.LinearLayout;

public class AdManager {
    /** Would load an ad into the layout. */
    public static void loadContentAd(Context context, LinearLayout layout) {
    }

    /** Would renew the ads when a screen comes back. */
    public static void onActivityRestart() {
    }
}
