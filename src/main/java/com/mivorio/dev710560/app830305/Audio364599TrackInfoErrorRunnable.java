/*
 * Reports a failed track-info lookup: run() removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364599TrackInfoErrorRunnable implements Runnable {

    final Audio364599 activity;

    Audio364599TrackInfoErrorRunnable(Audio364599 screen) {
        this.activity = screen;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

} // end Audio364599TrackInfoErrorRunnable
