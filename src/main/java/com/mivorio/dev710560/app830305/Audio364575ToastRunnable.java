/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364575ToastRunnable implements Runnable {
	final Audio364575 owner;

	Audio364575ToastRunnable(final Audio364575 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
