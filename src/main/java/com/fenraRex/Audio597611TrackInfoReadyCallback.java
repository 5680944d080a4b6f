/*
 * Fills the activity's track info fields from the audio item and the fetched TrackInfo, then
 * refreshes the views and shows the track info dialog.
 */
package com.fenraRex;

final class Audio597611TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio597611 outer;
	final AudioItem item;
	Audio597611TrackInfoReadyCallback(Audio597611 activity,
			AudioItem item) {
		outer = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The loading dialog is removed before the fields are filled and the track info dialog is shown.
		outer.removeDialog(Audio597611.DIALOG_LOADING_TRACK_INFO);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			// A null result still shows the dialog, with the item's title and description and
			// blank artist, album and year.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always blank on this path, whatever the result holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio597611.DIALOG_TRACK_INFO);
	}
}
