/*
 * When run, removes dialog 3, the progress dialog, and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364588TrackInfoErrorRunnable implements Runnable {
   Audio364588TrackInfoErrorRunnable(Audio364588 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio364588 outer;
}
