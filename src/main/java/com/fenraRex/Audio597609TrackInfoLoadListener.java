package com.fenraRex;

/**
 * Passes load results to the owner. Only statuses -3 and -1 record the URL in
 * owner.lastFailedStreamUrl; every reported status posts the "unable to get track info" toast.
 */
final class Audio597609TrackInfoLoadListener implements ActionHandler.ActionListener {
	
	final Audio597609 owner;
	final AudioItem item;
	
	Audio597609TrackInfoLoadListener(
			final Audio597609 owner,
			final AudioItem item
			)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onStatus(String url, int status) {
		if (status == -3 || status == -1) {
			owner.lastFailedStreamUrl = url;
		}	
		// Every status reported here is a failed fetch; the result that follows is empty.
		owner.runOnUiThread(new Audio597609TrackInfoErrorRunnable(owner));
	}
}
