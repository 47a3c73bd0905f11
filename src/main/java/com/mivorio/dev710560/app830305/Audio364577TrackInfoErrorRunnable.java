/*
 * On the activity given to its constructor, removes dialog 3 and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364577TrackInfoErrorRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio364577TrackInfoErrorRunnable(Audio364577 activity)
    {
	    outer = activity;
	}

	final Audio364577 outer;
}
