package com.fenretro.sholawatupinipinoffline;

import android.widget.Toast;

final class Audio292991$19 implements Runnable {
	final Audio292991 this$0;

	Audio292991$19(Audio292991 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
