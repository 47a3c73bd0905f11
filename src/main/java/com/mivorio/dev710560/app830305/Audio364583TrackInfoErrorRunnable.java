/*
 * Dismisses dialog 3 on the owning Audio364583 activity, then shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364583TrackInfoErrorRunnable implements Runnable {
        final Audio364583 owner;
        
        Audio364583TrackInfoErrorRunnable(Audio364583 activity) {
                super();
                owner = activity;
        }

        @Override
        public final void run() {
                // Dialog 3 is also removed by the track-info show paths before dialog 2 opens.
                owner.removeDialog(3);
                Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
