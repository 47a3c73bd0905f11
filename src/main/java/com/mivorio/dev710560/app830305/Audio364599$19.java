package com.mivorio.dev710560.app830305;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be retrieved.
 */
final class Audio364599$19 implements Runnable {

    final Audio364599 activity;

    Audio364599$19(Audio364599 audio364599) {
        this.activity = audio364599;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }

} // end Audio364599$19
