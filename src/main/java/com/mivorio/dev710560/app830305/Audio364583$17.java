package com.mivorio.dev710560.app830305;

final class Audio364583$17 implements InfoListener {
        final /* synthetic */ AudioItem val$item;
        final /* synthetic */ Audio364583 this$0;
        
        Audio364583$17(Audio364583 arg0, AudioItem arg1) {
                super();
                this$0 = arg0;
                val$item = arg1;
        }

        /**
         * Any existing dialog 3 is removed and all track-info fields are rebuilt. They must be set
         * before updateTrackInfoViews so the views show them.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
                this$0.removeDialog(3);
                this$0.resetTrackInfo();
                this$0.trackInfoTitle = val$item.title;
                if (info != null) {
                        this$0.trackInfoArtist = info.artist;
                        this$0.trackInfoAlbum = info.album;
                        this$0.trackInfoYear = info.year;
                } else {
                        this$0.trackInfoArtist = "";
                        this$0.trackInfoAlbum = "";
                        this$0.trackInfoYear = "";
                }
                // The Shoutcast field is always blank on this path.
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$item.description;
                this$0.updateTrackInfoViews();
                // The flag is set before the dialog is shown.
                this$0.showingTrackInfo = true;
                this$0.trackInfoScrollY = 0;
                this$0.showDialog(2);
        }
}
