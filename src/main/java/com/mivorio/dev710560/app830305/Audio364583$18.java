package com.mivorio.dev710560.app830305;

final class Audio364583$18 implements Runnable {
        final /* synthetic */ AudioItem val$item;
        final /* synthetic */ Audio364583 this$0;
        
        Audio364583$18(Audio364583 arg0, AudioItem arg1) {
                super();
                this$0 = arg0;
                val$item = arg1;
        }

        /**
         * Shows track info with only the item's title and description; artist, album, year and
         * Shoutcast are blanked. Fields are set before updateTrackInfoViews, and the flag before
         * showDialog.
         */
        @Override
        public final void run() {
                this$0.removeDialog(3);
                this$0.resetTrackInfo();
                this$0.trackInfoScrollY = 0;
                this$0.trackInfoTitle = val$item.title;
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$item.description;
                this$0.updateTrackInfoViews();
                this$0.showingTrackInfo = true;
                this$0.showDialog(2);
        }
}
