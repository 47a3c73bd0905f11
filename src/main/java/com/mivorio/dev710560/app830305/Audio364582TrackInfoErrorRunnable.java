/*
 * When run, this Runnable removes dialog 3 from the Audio364582 activity it holds and shows a long
 * toast with R.string.unable_to_get_track_info.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364582TrackInfoErrorRunnable implements java.lang.Runnable {
//------------------------------------------------------------------------------------------------------------------------

@Override
public final void run()
{
    activity.removeDialog(3);
    Toast.makeText(activity,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
} //run

final Audio364582 activity;

Audio364582TrackInfoErrorRunnable(Audio364582 activity)
{
    this.activity = activity;
} //ctor

} //class Audio364582TrackInfoErrorRunnable
