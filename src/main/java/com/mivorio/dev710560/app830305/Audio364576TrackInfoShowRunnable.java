/*
 * Opens dialog 2 for an item using only its title and description, and blanks the artist, album,
 * year and shoutcast fields.
 */
package com.mivorio.dev710560.app830305;

final class Audio364576TrackInfoShowRunnable implements Runnable {
	
	Audio364576TrackInfoShowRunnable(Audio364576 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		// Follows the same order as the tag listener: remove dialog 3 and stop blinking first.
		outer.removeDialog(3);
        outer.stopBlinking();
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Views refresh after all fields and the zero scroll offset are set.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

	final Audio364576 outer;
	final AudioItem item;
}
