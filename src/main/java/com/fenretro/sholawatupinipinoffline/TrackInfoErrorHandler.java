/*
 * Runnable that closes dialog 3 on Audio292982 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.fenretro.sholawatupinipinoffline;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable {
	final Audio292982 audio;
	
	TrackInfoErrorHandler(final Audio292982 audio) {
		this.audio=audio;
	}	

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
