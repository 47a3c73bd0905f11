package com.mivorio.dev710560.app830305;

import android.widget.Toast;

final class Audio364580$19 implements Runnable {
	final Audio364580 this$0;

	Audio364580$19(Audio364580 audio364580) {
		this$0 = audio364580;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
