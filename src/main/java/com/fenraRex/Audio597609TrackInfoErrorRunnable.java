/*
 * Closes the owner's dialog 3 and shows a long "unable to get track info" toast, using the owner
 * as its context.
 */
package com.fenraRex;

import android.widget.Toast;

final class Audio597609TrackInfoErrorRunnable implements Runnable {

	final Audio597609 owner;
	
	Audio597609TrackInfoErrorRunnable(
			final Audio597609 owner
			)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
