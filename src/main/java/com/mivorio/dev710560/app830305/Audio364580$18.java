package com.mivorio.dev710560.app830305;

final class Audio364580$18 implements Runnable {
	final AudioItem item;
	final Audio364580 this$0;

	Audio364580$18(Audio364580 audio364580, AudioItem audioItem) {
		this$0 = audio364580;
		item = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
