/*
 * Posted when track info cannot be fetched: removes Audio364595's dialog 3 and shows a long toast
 * with the unable-to-get-track-info text.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364595TrackInfoErrorRunnable implements Runnable {
	final Audio364595 outer;
	
	Audio364595TrackInfoErrorRunnable(final Audio364595 outer) {
			super();
			this.outer = outer;
			return;
		}
	
	@Override
	public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	
}
