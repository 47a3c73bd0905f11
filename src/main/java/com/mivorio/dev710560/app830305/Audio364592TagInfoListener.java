/*
 * Copies the tags loaded for one AudioItem into Audio364592's track info fields, then swaps dialog
 * 3 for dialog 2. Title and description come from the item; artist, album and year come from the
 * TrackInfo, or become empty strings when it is null.
 */
package com.mivorio.dev710560.app830305;

final class Audio364592TagInfoListener implements InfoListener {
	final Audio364592 owner;
	final AudioItem item;

	Audio364592TagInfoListener(Audio364592 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);

		owner.unregisterReceiverAndPolling();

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
		owner.hasPreviousAndNextItems();

		// Set before storeActivityState so the stored state records the open dialog.
		owner.showingTrackInfo = true;
		owner.storeActivityState();
		owner.showDialog(2);
	}
}
