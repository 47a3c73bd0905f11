/*
 * Closes the owner activity's dialog 3, then shows a long toast saying track info could not be
 * obtained; the owner also serves as the toast's Context.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364586TrackInfoErrorRunnable implements Runnable {
    final Audio364586 owner;

    Audio364586TrackInfoErrorRunnable(Audio364586 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
