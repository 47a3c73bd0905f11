/*
 * Posted runnable that opens dialog 2 of an Audio364596 activity for an AudioItem that has no tag
 * data. Title and path come from the item, artist, album, genre and comment are emptied, and the
 * scroll offset is reset to 0 first.
 */
package com.mivorio.dev710560.app830305;

final class Audio364596TrackInfoShowRunnable
implements Runnable {
    final Audio364596 outer;
    final AudioItem item;

    Audio364596TrackInfoShowRunnable(Audio364596 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopBlinking();
        this.outer.trackInfoScrollY = 0;
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.uri;
        this.outer.refreshAdapter();
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
