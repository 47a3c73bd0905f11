package com.mivorio.dev710560.app830305;

final class Audio364586$17 implements InfoListener {
    final Audio364586 this$0;
    private final AudioItem item;

    Audio364586$17(Audio364586 audio364586, AudioItem audioItem) {
        this.this$0 = audio364586;
        this.item = audioItem;
    }

    /**
     * With a null result, artist, album and year are blanked rather than left over from an earlier
     * item. The shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        if (result != null) {
            this.this$0.trackInfoArtist = result.artist;
            this.this$0.trackInfoAlbum = result.album;
            this.this$0.trackInfoYear = result.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // All fields are set before setRemoteTrackInfo and showDialog(2), so the dialog shows this
        // item's values.
        this.this$0.setRemoteTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showTrackInfoUI();
        this.this$0.showDialog(2);
    }
}
