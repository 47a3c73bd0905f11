/*
 * Removes dialog 3, dismisses any open dialogs, and fills the owner's track-info fields: the title
 * and description come from the item, and artist, album and year come from the result, or are
 * empty strings when it is null. It always clears the Shoutcast field, sanitizes the values, then
 * configures and shows dialog 2.
 */
package com.mivorio.dev710560.app830305;

final class ItemTrackInfoCallback implements InfoListener {
	ItemTrackInfoCallback(final Audio364603 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);

		// Close any open dialogs.
		owner.dismissDialogs();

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
		owner.sanitizeTrackInfoValues();
		owner.showingTrackInfo = true;

		owner.configureTrackInfoDialog();
		owner.showDialog(2);
	}

	final Audio364603 owner;
	final AudioItem item;
}
