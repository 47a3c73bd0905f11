/*
 * Removes dialog 3 from the activity and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364597TrackInfoErrorRunnable implements Runnable
{
	Audio364597TrackInfoErrorRunnable(Audio364597 activity)
	{
		audio = activity;
	}
	
	final Audio364597 audio;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast mToast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		mToast.show();
	}
}
