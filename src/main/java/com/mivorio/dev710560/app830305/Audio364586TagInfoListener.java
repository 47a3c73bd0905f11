/*
 * Handles the tag result for one AudioItem on behalf of an Audio364586. It removes dialog 3,
 * clears the owner's info and sets title and description from the item. Artist, album and year
 * come from a non-null result and are blank otherwise, and the shoutcast field is blanked. It then
 * calls setRemoteTrackInfo, marks the info as showing, runs showTrackInfoUI and shows dialog 2, so
 * showTrackInfoUI runs after every field is set.
 */
package com.mivorio.dev710560.app830305;

final class Audio364586TagInfoListener implements InfoListener {
    final Audio364586 owner;
    private final AudioItem item;

    Audio364586TagInfoListener(Audio364586 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (result != null) {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.setRemoteTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showTrackInfoUI();
        this.owner.showDialog(2);
    }
}
