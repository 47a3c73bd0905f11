/*
 * Opens dialog 2 for one AudioItem without looked-up info: it closes dialog 3, stops the
 * track-info timer and shows only the item's title and description.
 */
package com.mivorio.dev710560.app830305;

final class TrackInfoShowRunnable implements Runnable {
	final AudioItem item;
	final Audio364594 activity;

	TrackInfoShowRunnable(Audio364594 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.stopTrackInfoTimer();
		activity.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked, so the panel shows nothing from a lookup.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoPanel();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
