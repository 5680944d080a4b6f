package com.fenraRex;

import android.widget.Toast;

final class Audio597611TrackInfoErrorRunnable implements Runnable {
	final Audio597611 outer;
	Audio597611TrackInfoErrorRunnable(Audio597611 activity) {
		outer = activity;
	}
	@Override
	public final void run() {
		// Failure path: removes dialog 3 and shows a long toast in place of dialog 2.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
