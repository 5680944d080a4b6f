/*
 * Fills the owner's track info fields from the item and the tag lookup result, closes the loading
 * dialog and shows the track info dialog.
 */
package com.fenraRex;

final class Audio597610TrackInfoReadyCallback implements TrackInfoCallback {
   final Audio597610 owner;
   final AudioItem item;

   Audio597610TrackInfoReadyCallback(Audio597610 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(Audio597610.DIALOG_GET_TRACK_INFO);
      this.owner.clearTrackInfo();
      this.owner.trackInfoTitle = this.item.title;
      // A null trackInfo blanks artist, album and year instead of keeping values from an earlier
      // track.
      if(trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // The shoutcast field is blanked on both paths, so no value from an earlier stream lookup
      // stays.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      // The dialog is prepared only after the fields and views are set, whereas the no-track-info
      // runnable prepares it before filling them.
      this.owner.prepareTrackInfoDialog();
      this.owner.showDialog(Audio597610.DIALOG_TRACK_INFO);
   }
}
