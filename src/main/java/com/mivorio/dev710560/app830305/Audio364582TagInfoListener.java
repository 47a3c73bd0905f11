/*
 * Fills the activity's track info fields for one item from tag metadata and opens the info dialog.
 * onTrackInfo hides the loading state, copies artist, album and year from trackInfo, clears the
 * shoutcast field, refreshes the list, then shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev710560.app830305;

final class Audio364582TagInfoListener implements com.mivorio.dev710560.app830305.InfoListener {
//------------------------------------------------------------------------------------------------------------------------

@Override
public final void onTrackInfo(final com.mivorio.dev710560.app830305.TrackInfo trackInfo)
{
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    activity.hideTrackInfoLoading();

    activity.trackInfoTitle = item.title;

    // A null trackInfo empties artist, album and year, so values left from an earlier item never
    // reach the dialog.
    if (trackInfo!=null)
    {
        activity.trackInfoArtist = trackInfo.artist;
        activity.trackInfoAlbum = trackInfo.album;
        activity.trackInfoYear = trackInfo.year;
    }
    else
    {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";
    // Title and description always come from the item, never from trackInfo.
    activity.trackInfoDescription = item.description;

    activity.setupPlaylistView();

    activity.showingTrackInfo = true;
    // Reset so every new result opens at the top.
    activity.trackInfoScrollY = 0;
    activity.showDialog(2);
} //onTrackInfo

final Audio364582 activity;
final AudioItem item;

Audio364582TagInfoListener(Audio364582 activity,final AudioItem item)
{
    this.activity = activity;
    this.item = item;
} //ctor

} //class Audio364582TagInfoListener
