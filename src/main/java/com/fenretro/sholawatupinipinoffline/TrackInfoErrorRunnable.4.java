package com.fenretro.sholawatupinipinoffline;

import android.widget.Toast;

// Closes the wait dialog and tells the user
// that track info could not be loaded.
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio325029 owner;
    
    TrackInfoErrorRunnable(Audio325029 parent) {
        this.owner = parent;
    }
    
    @Override
    public final void run() {
        // Only the wait dialog is dismissed; endTrackInfoWait is not called here, unlike the other
        // two handlers.
        owner.removeDialog(3); // dismiss waiting for track info dialog
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
