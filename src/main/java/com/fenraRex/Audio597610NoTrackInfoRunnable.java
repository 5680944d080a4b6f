/*
 * Shows the DIALOG_TRACK_INFO dialog using only the item's title and description. It first removes
 * DIALOG_GET_TRACK_INFO and resets the owner's track info, then sets the artist, album, year and
 * shoutcast text to empty. It marks showingTrackInfo true before showing the dialog.
 */
package com.fenraRex;

final class Audio597610NoTrackInfoRunnable implements Runnable {
   final Audio597610 owner;
   final AudioItem item;

   Audio597610NoTrackInfoRunnable(Audio597610 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(Audio597610.DIALOG_GET_TRACK_INFO);
      this.owner.clearTrackInfo();
      this.owner.prepareTrackInfoDialog();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audio597610.DIALOG_TRACK_INFO);
   }
}
