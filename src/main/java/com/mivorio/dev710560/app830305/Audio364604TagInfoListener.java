/*
 * Fills Audio364604's trackInfo fields from tag data for one AudioItem and then opens dialog 2.
 * Title and description come from the item, while artist, album and year come from the TrackInfo,
 * or are blank when it is null.
 */
package com.mivorio.dev710560.app830305;

final class Audio364604TagInfoListener implements InfoListener {
	final Audio364604 outer;
	final AudioItem item;

	Audio364604TagInfoListener(Audio364604 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		Audio364604.stopBlinking(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		
		if (info != null) {
		    this.outer.trackInfoArtist = info.artist;
		    this.outer.trackInfoAlbum = info.album;
		    this.outer.trackInfoYear = info.year;
		} else {
		    this.outer.trackInfoArtist = "";
		    this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
		}
		
        // Tag data has no station field, so this value is always cleared.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        
		// updateRefreshItem and updateList run only after every field is assigned.
		Audio364604.updateRefreshItem(this.outer);
		this.outer.showingTrackInfo = true;
		Audio364604.updateList(this.outer);
		
		this.outer.showDialog(2);
	}
}
