package com.mivorio.dev710560.app830305;

final class Audio364580$16 implements RemoteInfoTask.ResultListener {

	final AudioItem item;
	final Audio364580 this$0;

	Audio364580$16(Audio364580 audio364580, AudioItem audioItem) {
		this$0 = audio364580;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo oInfo) {
		this$0.showTrackInfo(item, oInfo);
	}

	@Override
	public final void onError(String lastBadUrl, int errorCode) {
		// Only error codes -3 and -1 record lastBadUrl into lastBadHtml. Every other code is
		// ignored.
		switch (errorCode) {
		case -3:
		case -1:
			this$0.lastBadHtml = lastBadUrl;
			break;
		}
	}
}
