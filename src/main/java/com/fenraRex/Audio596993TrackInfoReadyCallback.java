/*
 * Handles fetched track info: closes the progress dialog and resets the owner's fields. It then
 * copies title and description from the item and artist, album and year from trackInfo, refreshes
 * the views and shows the track info dialog.
 */
package com.fenraRex;

final class Audio596993TrackInfoReadyCallback implements TrackInfoCallback {

	final Audio596993 owner;
	final AudioItem item;
	
	Audio596993TrackInfoReadyCallback(
			final Audio596993 owner,
			final AudioItem item
			)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(Audio596993.PROGRESS_DIALOG);
		owner.clearTrackInfo();
		
		owner.trackInfoTitle = item.title;
		
		// A null trackInfo leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio596993.TRACK_INFO_DIALOG);
	}
}
