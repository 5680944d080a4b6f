package com.fenraRex;

import android.widget.Toast;

final class Audio597610TrackInfoErrorRunnable implements Runnable {
   final Audio597610 owner;

   Audio597610TrackInfoErrorRunnable(Audio597610 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Closes dialog 3 first; 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
