package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364586$19 implements Runnable {
    final Audio364586 this$0;

    Audio364586$19(Audio364586 audio364586) {
        this.this$0 = audio364586;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
