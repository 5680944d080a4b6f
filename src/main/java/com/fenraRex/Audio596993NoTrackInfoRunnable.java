/*
 * Fills the owner's track info with only the item's title and description, leaving the other
 * fields empty. It first closes the progress dialog, then refreshes the views and shows the track
 * info dialog.
 */
package com.fenraRex;

final class Audio596993NoTrackInfoRunnable implements Runnable {

	final Audio596993 owner;
	final AudioItem item;
	
	Audio596993NoTrackInfoRunnable(
			final Audio596993 owner,
			final AudioItem item
			)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		owner.removeDialog(Audio596993.PROGRESS_DIALOG);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.showDialog(Audio596993.TRACK_INFO_DIALOG);
	}
}
