package com.mivorio.dev710560.app830305;

final class Audio364580$17 implements InfoListener {

	final AudioItem item;
	final Audio364580 this$0;

	Audio364580$17(Audio364580 audio364580, AudioItem audioItem) {
		this$0 = audio364580;
		item = audioItem;
	}

	/**
	 * A null trackInfo leaves artist, album and year empty, and the Shoutcast text is always
	 * cleared. Fields are set before updateTrackInfoViews so the views show the new values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
	}
}
