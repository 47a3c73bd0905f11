/*
 * Handles tag metadata for one audio item. It removes dialog 3, hides the loading indicator and
 * copies the item and track fields into the activity. It then refreshes the playlist view and
 * opens dialog 2.
 */
package com.mivorio.dev710560.app830305;

final class Audio364589TagInfoListener
    implements InfoListener
{

    final Audio364589 outer;
    final AudioItem item;

    Audio364589TagInfoListener(Audio364589 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.hideTrackInfoLoading();
        outer.infoItemTitle = item.title;
        // A null trackinfo blanks title, artist and album, so no values remain from an earlier
        // item.
        if (trackinfo != null)
        {
            outer.infoTrackTitle = trackinfo.title;
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
        }
        else
        {
            outer.infoTrackTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoItemDescription = item.description;
        outer.refreshPlaylistView();
        outer.infoDialogShown = true;
        // Every info field and the scroll reset are set before showDialog(2), which runs last.
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
