/*
 * Takes track info for one item and fills the owner's info fields, leaving artist, album and genre
 * empty when the info is null. It then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app830305;

final class Audio364575InfoListener implements InfoListener {
	final Audio364575 owner;
	final AudioItem item;

	Audio364575InfoListener(final Audio364575 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.infoTitle = item.title;
		if (info == null) {
			owner.infoAlbum = owner.infoArtist = owner.infoGenre = "";
		} else {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoGenre = info.genre;
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.refreshAdapter();
		owner.trackInfoReady = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
