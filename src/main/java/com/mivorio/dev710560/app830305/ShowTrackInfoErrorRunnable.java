/*
 * Removes the owner's dialog 3 and shows a long toast saying that track info could not be
 * retrieved.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	ShowTrackInfoErrorRunnable(final Audio364603 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast
				.makeText(owner, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}

	final Audio364603 owner;
}
