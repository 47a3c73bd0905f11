/*
 * Takes the looked-up info for one AudioItem, closes dialog 3, fills the activity's track-info
 * fields from the item and the info, stops the timer and opens dialog 2.
 */
package com.mivorio.dev710560.app830305;

final class TrackInfoResultHandler implements InfoListener {
	final AudioItem item;
	final Audio364594 activity;

	TrackInfoResultHandler(Audio364594 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		// A null info still opens the panel, with artist, album and year set to empty strings.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path, and the description always comes from
		// the item.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoPanel();
		activity.showingTrackInfo = true;
		activity.stopTrackInfoTimer();
		activity.showDialog(2);
	}
}
