/*
 * Dismisses dialog 3 on the owning Audio293012 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.fenretro.sholawatupinipinoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    extends	  java.lang.Object
    implements Runnable {

    private final Audio293012 owner;

    TrackInfoErrorRunnable(final Audio293012 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,  R.string.unable_to_get_track_info,  Toast.LENGTH_LONG).show();
    }
}
