/*
 * Takes tag metadata for one AudioItem, copies it into the owning Audio364572's track-info fields,
 * and then shows dialog 2. The item's own title and description are used whether or not tags
 * arrived.
 */
package com.mivorio.dev710560.app830305;

final class Audio364572TagInfoListener implements InfoListener {
    final Audio364572 owner;
    final AudioItem audioItem;

    Audio364572TagInfoListener(Audio364572 activity, AudioItem audioitem) {
        super();
        owner = activity;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and the old details hidden before any field is overwritten, so
        // showDialog(2) at the end sees only this item's values.
        owner.removeDialog(3);
        owner.hideTrackDetails();
        owner.trackInfoTitle = audioItem.title;
        // A null TrackInfo sets artist, album and year to empty strings, so no values from an
        // earlier item remain.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, and the description comes from the
        // item, not from the TrackInfo.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.showTrackDescription();
        // The showing flag is set and the scroll offset reset to 0 before showDialog(2) is called.
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
