/*
 * Meant to be posted, it fills the Audio364583 owner's track info for one AudioItem with only its
 * title and description. It first removes dialog 3, resets the info and the scroll to 0, then
 * blanks artist, album, year and shoutcast. Finally it updates the views, marks the info as
 * showing and shows dialog 2.
 */
package com.mivorio.dev710560.app830305;

final class Audio364583TrackInfoShowRunnable implements Runnable {
        final AudioItem item;
        final Audio364583 owner;
        
        Audio364583TrackInfoShowRunnable(Audio364583 activity, AudioItem audioItem) {
                super();
                owner = activity;
                item = audioItem;
        }

        @Override
        public final void run() {
                owner.removeDialog(3);
                owner.resetTrackInfo();
                owner.trackInfoScrollY = 0;
                owner.trackInfoTitle = item.title;
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;
                owner.updateTrackInfoViews();
                owner.showingTrackInfo = true;
                owner.showDialog(2);
        }
}
