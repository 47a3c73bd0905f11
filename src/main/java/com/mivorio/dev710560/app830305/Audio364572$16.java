package com.mivorio.dev710560.app830305;

/**
 * Passes track results to the Audio364572 it belongs to; only error codes -3 and -1 keep the HTML.
 */
final class Audio364572$16 implements RemoteInfoTask.ResultListener {
	final Audio364572 this$0;
	final AudioItem val$audioItem;

	Audio364572$16(Audio364572 audio364572, AudioItem audioitem) {
		super();
		this$0 = audio364572;
		val$audioItem = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo trackresult) {
		this$0.showTrackInfo(val$audioItem, trackresult);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
