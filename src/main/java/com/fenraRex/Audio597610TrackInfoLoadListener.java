package com.fenraRex;

final class Audio597610TrackInfoLoadListener implements ActionHandler.ActionListener {
   final Audio597610 owner;
   final AudioItem item;

   Audio597610TrackInfoLoadListener(Audio597610 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onResult(LoadResult result) {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onStatus(String url, int code) {
      // Only error codes -1 and -3 keep the url in lastFailedStreamUrl; any other code is ignored.
      if(code == -3 || code == -1) {
         this.owner.lastFailedStreamUrl = url;
      }
      // Every status reported here is a failed fetch; the result that follows is empty.
      this.owner.runOnUiThread(new Audio597610TrackInfoErrorRunnable(this.owner));
   }
}
