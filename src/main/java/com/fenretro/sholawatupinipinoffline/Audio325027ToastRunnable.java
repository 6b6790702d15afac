package com.fenretro.sholawatupinipinoffline;

import android.widget.Toast;

/**
 * Runnable that removes the track info dialog and shows a toast.
 */
final class Audio325027ToastRunnable implements Runnable {
    /** The owning activity. */
    final Audio325027 owner;

    /**
     * Constructor.
     * @param activity the owning activity.
     */
    Audio325027ToastRunnable(Audio325027 activity) {
        owner = activity;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        // Removing dialog 3 first means it does not stay open behind the toast.
        owner.removeDialog(3);
        Toast.makeText(owner,
            com.fenretro.sholawatupinipinoffline.R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
