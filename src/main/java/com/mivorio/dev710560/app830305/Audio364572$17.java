package com.mivorio.dev710560.app830305;

/**
 * Shows track details for the captured AudioItem. Artist, album and year are blanked when
 * trackinfo is null.
 */
final class Audio364572$17 implements InfoListener {
    final Audio364572 this$0;
    final AudioItem val$audioItem;

    Audio364572$17(Audio364572 audio364572, AudioItem audioitem) {
        super();
        this$0 = audio364572;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.hideTrackDetails();
        this$0.trackInfoTitle = val$audioItem.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.showTrackDescription();
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
