/*
 * Runnable for an Audio364604 screen that removes dialog 3, then shows a long toast saying the
 * track info is unavailable.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364604TrackInfoErrorRunnable implements Runnable {
	final Audio364604 outer;

	Audio364604TrackInfoErrorRunnable(Audio364604 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
