/*
 * This Runnable shows an item's track info on an Audio364582 activity without fetched metadata. It
 * removes dialog 3 and hides the loading view, fills the title and description from the item,
 * blanks artist, album, year and stream fields, resets the scroll, then shows dialog 2.
 */
package com.mivorio.dev710560.app830305;

final class Audio364582TrackInfoShowRunnable implements java.lang.Runnable {
//------------------------------------------------------------------------------------------------------------------------

@Override
public final void run()
{
    activity.removeDialog(3);
    activity.hideTrackInfoLoading();
    activity.trackInfoScrollY = 0;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.setupPlaylistView();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
} //run

final Audio364582 activity;
final AudioItem item;

Audio364582TrackInfoShowRunnable(Audio364582 activity,final AudioItem item)
{
    this.activity = activity;
    this.item = item;
} //ctor

} //class Audio364582TrackInfoShowRunnable
