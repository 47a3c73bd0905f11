/*
 * Closes dialog 3 and replaces it with a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio364594 activity;

	TrackInfoErrorRunnable(Audio364594 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
