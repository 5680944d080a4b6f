/*
 * Shows the track info dialog for an item without lookup data: title and description come from the
 * item, and every other field is blanked.
 */
package com.fenraRex;

final class Audio597611NoTrackInfoRunnable implements Runnable {
	final Audio597611 outer;
	final AudioItem item;
	Audio597611NoTrackInfoRunnable(Audio597611 activity,
			AudioItem item) {
		outer = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		// Same as the no-track-info path in Audio597611TrackInfoReadyCallback, except prepareTrackInfoDialog runs
		// before the fields are filled.
		outer.removeDialog(Audio597611.DIALOG_LOADING_TRACK_INFO);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The views are refreshed once every field holds its new value, so they take the item's
		// values and the blanks together.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio597611.DIALOG_TRACK_INFO);
	}
}
