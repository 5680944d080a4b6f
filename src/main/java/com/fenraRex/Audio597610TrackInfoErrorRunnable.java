/*
 * Failure path of the track info lookup: it closes the loading dialog and shows a long toast in
 * place of any track info dialog.
 */
package com.fenraRex;

import android.widget.Toast;

final class Audio597610TrackInfoErrorRunnable implements Runnable {
   final Audio597610 owner;

   Audio597610TrackInfoErrorRunnable(Audio597610 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(Audio597610.DIALOG_GET_TRACK_INFO);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
