package com.fenraRex;

import android.widget.Toast;

final class Audio597611TrackInfoErrorRunnable implements Runnable {
	final Audio597611 outer;
	Audio597611TrackInfoErrorRunnable(Audio597611 activity) {
		outer = activity;
	}
	@Override
	public final void run() {
		// Failure path: removes the loading dialog and shows a long toast in place of the track info dialog.
		outer.removeDialog(Audio597611.DIALOG_LOADING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
