/*
 * Closes progress dialog 3 first, then shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364570TrackInfoErrorRunnable
    implements Runnable
{

    final Audio364570 owner;

    Audio364570TrackInfoErrorRunnable(Audio364570 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
