package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364588$19 implements Runnable {
   Audio364588$19(Audio364588 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // The value 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio364588 outer;
}
