/*
 * Fills the activity's track-info fields from tag data for one item, refreshes the views and opens
 * dialog 2; a null result leaves artist, album and year empty.
 */
package com.mivorio.dev710560.app830305;

final class Audio364576TagInfoListener implements InfoListener {
	
	Audio364576TagInfoListener(Audio364576 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and blinking stopped before the info dialog replaces them.
		outer.removeDialog(3);
        outer.stopBlinking();
        outer.trackInfoTitle = item.title;
        if (info != null) {
	        outer.trackInfoArtist = info.artist;
	        outer.trackInfoAlbum = info.album;
	        outer.trackInfoYear = info.year;
        }
        else {
        	outer.trackInfoArtist = "";
	        outer.trackInfoAlbum = "";
	        outer.trackInfoYear = "";	        
        }
        // Tag data has no shoutcast text, so it is always cleared.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs only after every field is set, so the views read the new values.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
	}

	final Audio364576 outer;
	final AudioItem item;
}
