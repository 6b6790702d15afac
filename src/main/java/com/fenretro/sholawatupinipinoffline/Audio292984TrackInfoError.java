/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.fenretro.sholawatupinipinoffline;

import android.widget.Toast;

final class Audio292984TrackInfoError implements Runnable {
	final Audio292984 owner;
	
	Audio292984TrackInfoError(Audio292984 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
