/*
 * A Runnable that removes the activity's managed dialog 3, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364579TrackInfoErrorRunnable implements Runnable {
	/**
	 * The activity also serves as the toast's Context.
	 */
	final Audio364579 outer;

	Audio364579TrackInfoErrorRunnable(Audio364579 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
