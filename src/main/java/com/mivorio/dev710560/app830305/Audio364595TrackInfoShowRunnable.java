/*
 * Shows dialog 2 for an item without readable tags: after removing dialog 3 and calling the two
 * Audio364595 accessors, it takes infoTitle and infoDescription from the item, empties artist,
 * album, year and comment, and sets infoDialogReady.
 */
package com.mivorio.dev710560.app830305;

final class Audio364595TrackInfoShowRunnable implements Runnable {
	final Audio364595 outer;
	
	final AudioItem audioItem;
	
	Audio364595TrackInfoShowRunnable(final Audio364595 outer, final AudioItem item) {
			super();
			this.outer = outer;
			audioItem = item;
			return;
		}
	
	@Override
	public final void run() {
			outer.removeDialog(3);
			Audio364595.access$5300(outer);
			Audio364595.access$5500(outer);
			outer.infoTitle = audioItem.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
			outer.infoComment = "";
			outer.infoDescription = audioItem.description;
			Audio364595.access$5100(outer);
			outer.infoDialogReady = true;
			outer.showDialog(2);
		}
	
}
