package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364572$19 implements Runnable {
    final Audio364572 this$0;

    Audio364572$19(Audio364572 audio364572) {
        super();
        this$0 = audio364572;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG; dialog 3 is dropped before the toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
