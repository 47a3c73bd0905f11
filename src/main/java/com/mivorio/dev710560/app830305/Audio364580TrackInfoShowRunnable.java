/*
 * Refills the owner's track info fields with only the item's title and description, blanking
 * artist, album, year and Shoutcast text, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev710560.app830305;

final class Audio364580TrackInfoShowRunnable implements Runnable {
	final AudioItem item;
	final Audio364580 owner;

	Audio364580TrackInfoShowRunnable(Audio364580 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// The new dialog always opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
