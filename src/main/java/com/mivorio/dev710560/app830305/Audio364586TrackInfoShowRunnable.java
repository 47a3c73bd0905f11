package com.mivorio.dev710560.app830305;

final class Audio364586TrackInfoShowRunnable implements Runnable {
    final Audio364586 owner;
    private final AudioItem item;

    Audio364586TrackInfoShowRunnable(Audio364586 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    /**
     * Shows title and description only, with every other field blanked. Unlike Audio364586TagInfoListener,
     * showTrackInfoUI runs here before the fields are filled.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.showTrackInfoUI();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.setRemoteTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
