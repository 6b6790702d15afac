/*
 * Closes dialog 3 on the owner, then shows a long toast saying the track info could not be
 * fetched.
 */
package com.fenretro.sholawatupinipinoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio325028 owner;

	TrackInfoErrorRunnable(Audio325028 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
