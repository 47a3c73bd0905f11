/*
 * Turns a finished tag lookup for one AudioItem into the track info dialog (id 2) of an
 * Audio364596 activity, after closing dialog 3 and stopping the blink.
 */
package com.mivorio.dev710560.app830305;

final class Audio364596TagInfoListener
implements InfoListener {
    final Audio364596 outer;
    final AudioItem item;

    Audio364596TagInfoListener(Audio364596 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.stopBlinking();
        this.outer.infoTitle = this.item.title;
        // A null TrackInfo still opens the dialog. Artist, album and genre become empty strings,
        // and the title and path still come from the item.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.uri;
        // All info fields are written before showDialog(2), so anything that reads them when the
        // dialog opens sees this item's values.
        this.outer.refreshAdapter();
        this.outer.trackInfoReady = true;
        this.outer.trackInfoScrollY = 0;
        this.outer.showDialog(2);
    }
}
