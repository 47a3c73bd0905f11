/*
 * Runnable holding an Audio364572 and one AudioItem; run copies only the item's title and
 * description into the owner's track-info fields and opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev710560.app830305;

/**
 * Shows the captured item with no lookup result: artist, album, year and shoutcast are always
 * empty.
 */
final class Audio364572TrackInfoShowRunnable implements Runnable {
    final Audio364572 owner;
    final AudioItem audioItem;

    Audio364572TrackInfoShowRunnable(Audio364572 activity, AudioItem audioitem) {
        super();
        owner = activity;
        audioItem = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideTrackDetails();
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.showTrackDescription();
        // The flag is raised before showDialog(2) runs.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
