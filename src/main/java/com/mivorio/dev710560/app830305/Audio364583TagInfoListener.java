/*
 * Turns the tag result for one AudioItem into the track info of its Audio364583 owner. It removes
 * dialog 3 and resets the owner's info, then sets title and description from the item. Artist,
 * album and year come from a non-null result and are blank otherwise, and the shoutcast field is
 * blanked. Only after every field is written does it update the views, mark the info as showing
 * with scroll at 0, and show dialog 2.
 */
package com.mivorio.dev710560.app830305;

final class Audio364583TagInfoListener implements InfoListener {
        final AudioItem item;
        final Audio364583 owner;
        
        Audio364583TagInfoListener(Audio364583 activity, AudioItem audioItem) {
                super();
                owner = activity;
                item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
                owner.removeDialog(3);
                owner.resetTrackInfo();
                owner.trackInfoTitle = item.title;
                if (info != null) {
                        owner.trackInfoArtist = info.artist;
                        owner.trackInfoAlbum = info.album;
                        owner.trackInfoYear = info.year;
                } else {
                        owner.trackInfoArtist = "";
                        owner.trackInfoAlbum = "";
                        owner.trackInfoYear = "";
                }
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;
                owner.updateTrackInfoViews();
                owner.showingTrackInfo = true;
                owner.trackInfoScrollY = 0;
                owner.showDialog(2);
        }
}
