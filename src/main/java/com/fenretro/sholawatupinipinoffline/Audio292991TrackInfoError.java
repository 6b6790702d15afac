/*
 * Runnable, for the owner screen, that removes dialog 3 and shows a long toast saying the track
 * info could not be read.
 */
package com.fenretro.sholawatupinipinoffline;

import android.widget.Toast;

final class Audio292991TrackInfoError implements Runnable {
	final Audio292991 owner;

	Audio292991TrackInfoError(Audio292991 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
