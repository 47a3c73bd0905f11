package com.mivorio.dev710560.app830305;

final class Audio364579StationInfoListener implements RemoteInfoTask.ResultListener {
	final Audio364579 outer;
	final AudioItem item;

	Audio364579StationInfoListener(Audio364579 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onError(String argReplyString, int argMetadataInt) {
		// For -3 or -1 the url is kept in lastBadHtml. Other codes are ignored here.
		if (argMetadataInt == -3 || argMetadataInt == -1)
			outer.lastBadHtml = argReplyString;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}
}
