/*
 * Shows dialog 2 for an item without loaded tags: after removing dialog 3 it takes title and
 * description from the item and sets artist, album, year and the Shoutcast text to empty strings.
 */
package com.mivorio.dev710560.app830305;

final class Audio364592TrackInfoShowRunnable implements Runnable {

	final Audio364592 owner;
	final AudioItem item;

	Audio364592TrackInfoShowRunnable(Audio364592 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.unregisterReceiverAndPolling();

		owner.storeActivityState();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.hasPreviousAndNextItems();

		owner.showingTrackInfo = true;
		// Stored a second time so the saved state includes showingTrackInfo.
		owner.storeActivityState();
		owner.showDialog(2);
	}
}
