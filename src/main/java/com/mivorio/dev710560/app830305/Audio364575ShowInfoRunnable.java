/*
 * Shows info for one item with no remote data: title and description come from the item, the other
 * fields are cleared, and dialog 3 gives way to dialog 2.
 */
package com.mivorio.dev710560.app830305;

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
		owner.stopBlinking();
		owner.trackInfoScrollY = 0;
		owner.infoTitle = item.title;
		owner.infoAlbum = owner.infoArtist = owner.infoGenre = owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.refreshAdapter();
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
