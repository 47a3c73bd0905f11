/*
 * Opens the outer Audio364579's track-info dialog 2 for one item using only its title and
 * description, blanking artist, album, year and station text and resetting the scroll.
 */
package com.mivorio.dev710560.app830305;

final class Audio364579TrackInfoShowRunnable implements Runnable {
	final Audio364579 outer;
	final AudioItem item;

	Audio364579TrackInfoShowRunnable(Audio364579 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetBlink();
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshPlaylistView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
