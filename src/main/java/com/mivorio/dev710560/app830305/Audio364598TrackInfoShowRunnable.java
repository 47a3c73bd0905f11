/*
 * Fills the track info fields from the item alone, with artist, album, year and shoutcast blank,
 * then refreshes the views and shows dialog 2 once dialog 3 is removed.
 */
package com.mivorio.dev710560.app830305;

    //Shows the track info dialog with only the item's own title and description
    final class Audio364598_18 implements Runnable
    {
        final Audio364598 audio;
        final AudioItem item;

        Audio364598_18(Audio364598 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            Audio364598.clearTrackInfo(audio);
            // Unlike Audio364598_17, prepareTrackInfoDialog runs here before the fields are
            // filled, while refreshTrackInfoViews still runs after them.
            Audio364598.prepareTrackInfoDialog(audio);
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio364598.refreshTrackInfoViews(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
