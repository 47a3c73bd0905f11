package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364576$19 implements Runnable {
	
	Audio364576$19(Audio364576 outer1) {
		outer = outer1;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio364576 outer;
}
