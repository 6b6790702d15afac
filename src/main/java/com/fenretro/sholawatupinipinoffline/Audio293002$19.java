package com.fenretro.sholawatupinipinoffline;

import android.widget.Toast;

final class Audio293002$19
        implements Runnable {

    Audio293002$19(Audio293002 audio293002) {
        owner = audio293002;
    }

    final Audio293002 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
