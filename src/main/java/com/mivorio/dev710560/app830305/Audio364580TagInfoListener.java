/*
 * Fills the owner's track-info fields when tag data arrives, then removes dialog 3 and shows
 * dialog 2. A null TrackInfo blanks artist, album and year; title and description come from the
 * item either way.
 */
package com.mivorio.dev710560.app830305;

final class Audio364580TagInfoListener implements InfoListener {

	final AudioItem item;
	final Audio364580 owner;

	Audio364580TagInfoListener(Audio364580 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
