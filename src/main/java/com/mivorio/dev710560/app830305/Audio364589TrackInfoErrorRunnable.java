/*
 * Posted to the activity's handler when a track-info fetch has no item, this closes the progress
 * dialog and shows a failure toast.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364589TrackInfoErrorRunnable
    implements Runnable
{

    final Audio364589 outer;

    Audio364589TrackInfoErrorRunnable(Audio364589 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        // Removing the dialog, rather than dismissing it, makes the next showDialog(3) create it
        // again.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
