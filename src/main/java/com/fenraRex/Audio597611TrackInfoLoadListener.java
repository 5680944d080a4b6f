package com.fenraRex;

/**
 * Passes the loaded result to showTrackInfo for this item; status -3 or -1 keeps the url in
 * lastFailedStreamUrl.
 */
final class Audio597611TrackInfoLoadListener implements ActionHandler.ActionListener {
	final Audio597611 outer;
	final AudioItem item;
	Audio597611TrackInfoLoadListener(Audio597611 activity,
			AudioItem item) {
		outer = activity;
		this.item = item;
	}
	@Override
	public final void onResult(LoadResult result) {
		outer.showTrackInfo(item, result);
	}
	@Override
	public final void onStatus(String url, int status) {
		if (status == -3 ||
				status == -1) {
			outer.lastFailedStreamUrl = url;
		}
		// Every status reported here is a failed fetch; the result that follows is empty.
		outer.runOnUiThread(new Audio597611TrackInfoErrorRunnable(outer));
	}
}
