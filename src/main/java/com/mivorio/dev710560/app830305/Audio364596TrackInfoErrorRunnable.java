/*
 * Posted runnable that closes dialog 3 of an Audio364596 activity and shows a long toast saying
 * the track info could not be fetched.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364596TrackInfoErrorRunnable
implements Runnable {
    final Audio364596 outer;

    Audio364596TrackInfoErrorRunnable(Audio364596 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
