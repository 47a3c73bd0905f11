package com.mivorio.dev710560.app830305;

final class Audio364586$18 implements Runnable {
    final Audio364586 this$0;
    private final AudioItem item;

    Audio364586$18(Audio364586 audio364586, AudioItem audioItem) {
        this.this$0 = audio364586;
        this.item = audioItem;
    }

    /**
     * Shows title and description only, with every other field blanked. Unlike Audio364586$17,
     * showTrackInfoUI runs here before the fields are filled.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.showTrackInfoUI();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.setRemoteTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
