/*
 * Receives a tag lookup result for one item and fills the outer Audio364579's track-info fields
 * from the item's title and description and the result's tags. It then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev710560.app830305;

final class Audio364579TagInfoListener implements InfoListener {
	final Audio364579 outer;
	final AudioItem item;

	Audio364579TagInfoListener(Audio364579 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.resetBlink();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshPlaylistView();
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
	}
}
