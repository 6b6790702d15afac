/*
 * Dismisses the owner's dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.fenretro.sholawatupinipinoffline;

import android.widget.Toast;

final class TrackInfoFailedRunnable
implements Runnable
{

    TrackInfoFailedRunnable(Audio293007 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio293007 owner;
}
