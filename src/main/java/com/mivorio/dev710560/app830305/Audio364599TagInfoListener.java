/*
 * Fills the activity's track-info fields from tag data for one AudioItem and then opens dialog 2.
 * Title and description always come from the item, while artist, album and year come from the
 * TrackInfo, or are blank when it is null.
 */
package com.mivorio.dev710560.app830305;

final class Audio364599TagInfoListener implements InfoListener {

    final Audio364599 activity;
    final AudioItem item;

    Audio364599TagInfoListener(Audio364599 screen, AudioItem audioItem) {
        this.activity = screen;
        this.item = audioItem;
    }

    @Override
    @SuppressWarnings("deprecation")
	public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog discards the stored dialog 3, so the next showDialog(3) builds it again.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // Tag data carries no station field, so the Shoutcast value is always cleared here.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // fillTrackInfo runs only after every field has been assigned for this item.
        this.activity.fillTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(2);
    }

} // end Audio364599TagInfoListener
