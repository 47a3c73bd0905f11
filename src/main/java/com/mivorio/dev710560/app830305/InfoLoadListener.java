/*
 * Receives track info for one item and fills the owner's track-info fields with it, using empty
 * artist, album and year when the info is null, then removes one numbered dialog and shows
 * another.
 */
package com.mivorio.dev710560.app830305;

final class InfoLoadListener implements TrackInfoCallback {
    final Audio364591 owner;
    final AudioItem item;

    InfoLoadListener(Audio364591 _that, AudioItem _item) {
        owner = _that;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked whatever the info holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showExtraInfo();
        owner.showingTrackInfo = true;
        owner.unWarnEveryone();
        owner.showDialog(2);
    }
}
