/*
 * Closes the owner's progress dialog and shows a long "unable to get track info" toast, using the
 * owner as the toast's context.
 */
package com.fenraRex;

import android.widget.Toast;

final class Audio596993TrackInfoErrorRunnable implements Runnable {

	final Audio596993 owner;
	
	Audio596993TrackInfoErrorRunnable(
			final Audio596993 owner
			)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio596993.PROGRESS_DIALOG);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
