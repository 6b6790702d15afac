package com.fenretro.sholawatupinipinoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the audio cache may do now: download (a network is connected) and check its files
 * (external storage is mounted). The checks need the application context, which init() keeps;
 * AndromoActivity calls it when a screen is created.
 */
public class NetworkState {
    private static Context appContext;

    public static void init(Context context) {
        // The application context, not the screen, is kept, so a finished screen is not held in
        // memory.
        appContext = context.getApplicationContext();
    }

    /** Whether a network is connected. */
    public static boolean isOnline() {
        // init must have run first; appContext is null until then.
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();

        return (network != null) && network.isConnected();
    }

    /** Whether external storage, where cached files are kept, is mounted. */
    public static boolean isStorageAvailable() {
        // Needs no context, so it works before init.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
