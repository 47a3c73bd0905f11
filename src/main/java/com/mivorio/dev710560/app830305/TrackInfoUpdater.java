/*
 * Fills the owner's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast, then removes one numbered dialog and shows another, as InfoLoadListener does for null
 * info.
 */
package com.mivorio.dev710560.app830305;

final class TrackInfoUpdater implements Runnable {
    final Audio364591 owner;
    final AudioItem item;

    TrackInfoUpdater(Audio364591 _that, AudioItem _item) {
        owner = _that;
        item = _item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.unWarnEveryone();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showExtraInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
