/*
 * Runnable that closes the owner's dialog 3 and shows a long toast reporting that track info could
 * not be loaded.
 */
package com.fenretro.sholawatupinipinoffline;

import android.widget.Toast;

final class Audio292986TrackInfoError implements Runnable {
	final Audio292986 owner;
	
	Audio292986TrackInfoError(Audio292986 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
