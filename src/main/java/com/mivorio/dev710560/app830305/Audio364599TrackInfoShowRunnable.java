/*
 * Shows track info for one AudioItem without any tag or station data. After dropping dialog 3 and
 * clearing the old info, only title and description come from the item, the other four fields are
 * blanked, and dialog 2 is opened.
 */
package com.mivorio.dev710560.app830305;

final class Audio364599TrackInfoShowRunnable implements Runnable {

    final Audio364599 activity;
    final AudioItem item;

    Audio364599TrackInfoShowRunnable(Audio364599 screen, AudioItem audioItem) {
        this.activity = screen;
        this.item = audioItem;
    }

    @Override
    @SuppressWarnings("deprecation")
	public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Scroll reset before the fields are filled, the reverse of the order in Audio364599TagInfoListener.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // fillTrackInfo comes only after all six fields are assigned, so it never sees values left
        // from an earlier item.
        this.activity.fillTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

} // end Audio364599TrackInfoShowRunnable
