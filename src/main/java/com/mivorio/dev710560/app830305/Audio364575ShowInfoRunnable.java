package com.mivorio.dev710560.app830305;

/**
 * Shows dialog 2 with only the item's title and description; all other info fields are blanked.
 */
final class Audio364575ShowInfoRunnable implements Runnable {
	final Audio364575 owner;
	final AudioItem item;

	Audio364575ShowInfoRunnable(final Audio364575 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio364575.access$5300(owner);
		Audio364575.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoAlbum = owner.infoArtist = owner.infoGenre = owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio364575.access$5100(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
