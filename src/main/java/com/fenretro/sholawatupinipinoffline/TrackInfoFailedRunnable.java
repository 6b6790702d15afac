package com.fenretro.sholawatupinipinoffline;

import android.widget.Toast;

final class TrackInfoFailedRunnable
implements Runnable
{

    TrackInfoFailedRunnable(Audio293007 audio293007)
    {
        this.owner = audio293007;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio293007 owner;
}
