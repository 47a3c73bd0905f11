package com.mivorio.dev710560.app830305;

/**
 * Shows the captured item with no lookup result: artist, album, year and shoutcast are always
 * empty.
 */
final class Audio364572$18 implements Runnable {
    final Audio364572 this$0;
    final AudioItem val$audioItem;

    Audio364572$18(Audio364572 audio364572, AudioItem audioitem) {
        super();
        this$0 = audio364572;
        val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.hideTrackDetails();
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.showTrackDescription();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
