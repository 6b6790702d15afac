/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be obtained.
 */
package com.fenretro.sholawatupinipinoffline;

import android.widget.Toast;

final class Audio293002TrackInfoError
        implements Runnable {

    Audio293002TrackInfoError(Audio293002 owner) {
        this.owner = owner;
    }

    final Audio293002 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
