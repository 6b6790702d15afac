package com.fenretro.sholawatupinipinoffline;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports with a long toast that track info is unavailable.
 */
final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio292998 _audio) {
    	audio = _audio;
    } //constructor
	
	final Audio292998 audio;
	
	@Override
	public final void run() {
		// dialog 3 is the track info progress dialog
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} //run
} //class TrackInfoErrorRunnable
