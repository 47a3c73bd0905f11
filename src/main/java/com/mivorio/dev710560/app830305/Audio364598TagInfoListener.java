/*
 * Runs when track info arrives: it fills the activity's trackInfo fields from the item and the
 * result, refreshes the views, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev710560.app830305;

    //Shows the track info dialog once track info is available
    final class Audio364598_17 implements TrackInfoCallback
    {
        final Audio364598 audio;
        final AudioItem item;

        Audio364598_17(Audio364598 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            audio.removeDialog(3);
            Audio364598.clearTrackInfo(audio);
            audio.trackInfoTitle = item.title;
            // A null trackInfo still opens the dialog, with artist, album and year blank, so only
            // the item's title and description show.
            if (trackInfo != null)
            {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            }
            else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // The fields are filled before the refresh and before dialog 2 is prepared and shown,
            // so both display the new values.
            Audio364598.refreshTrackInfoViews(audio);
            audio.showingTrackInfo = true;
            Audio364598.prepareTrackInfoDialog(audio);
            audio.showDialog(2);
        }
    }
