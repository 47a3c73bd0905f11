/*
 * Removes the owner's dialog 3, then shows a long toast saying that the track info could not be
 * fetched.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364580TrackInfoErrorRunnable implements Runnable {
	final Audio364580 owner;

	Audio364580TrackInfoErrorRunnable(Audio364580 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
