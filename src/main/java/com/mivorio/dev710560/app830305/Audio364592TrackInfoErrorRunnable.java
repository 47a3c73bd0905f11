/*
 * Posted when track info cannot be read: removes the owner's dialog 3 and shows a long
 * unable-to-get-track-info toast.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364592TrackInfoErrorRunnable implements Runnable {
	final Audio364592 owner;

	Audio364592TrackInfoErrorRunnable(Audio364592 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
