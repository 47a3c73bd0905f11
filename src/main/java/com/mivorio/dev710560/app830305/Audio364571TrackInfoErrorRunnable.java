/*
 * Removes the owning Audio364571's dialog 3 and shows a long toast saying track info could not be
 * got.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364571TrackInfoErrorRunnable implements Runnable {
	final Audio364571 owner;

	Audio364571TrackInfoErrorRunnable(Audio364571 activity)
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
