/*
 * Runnable holding an Audio364572 so that run can close that activity's dialog 3 and show the
 * unable_to_get_track_info string on it.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364572TrackInfoErrorRunnable implements Runnable {
    final Audio364572 owner;

    Audio364572TrackInfoErrorRunnable(Audio364572 activity) {
        super();
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is dropped before the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
