/*
 * Runnable that opens dialog 2 for an Audio364604 screen using only the item's title and
 * description, with the artist, album, year and Shoutcast fields blanked.
 */
package com.mivorio.dev710560.app830305;

final class Audio364604TrackInfoShowRunnable implements Runnable {
	final Audio364604 outer;
	final AudioItem item;

	Audio364604TrackInfoShowRunnable(Audio364604 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio364604.stopBlinking(this.outer);
		Audio364604.updateList(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        
        Audio364604.updateRefreshItem(this.outer);
		// Set before showDialog(2), so the flag is already true when the dialog opens.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
