/*
 * Shows the info dialog for one audio item that has no track metadata. It removes dialog 3, hides
 * loading, resets scroll and blanks the track, artist, album and comment fields. It then fills in
 * the item's title and description, refreshes the playlist and opens dialog 2.
 */
package com.mivorio.dev710560.app830305;

final class Audio364589TrackInfoShowRunnable
    implements Runnable
{

    final Audio364589 outer;
    final AudioItem item;

    Audio364589TrackInfoShowRunnable(Audio364589 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.hideTrackInfoLoading();
        outer.trackInfoScrollY = 0;
        outer.infoItemTitle = item.title;
        outer.infoTrackTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoItemDescription = item.description;
        outer.refreshPlaylistView();
        outer.infoDialogShown = true;
        outer.showDialog(2);
    }
}
