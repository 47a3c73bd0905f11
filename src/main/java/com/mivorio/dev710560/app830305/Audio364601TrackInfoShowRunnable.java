/*
 * Shows track info for one AudioItem with no tag data. The item's title and description are kept,
 * artist, album, year and Shoutcast are blanked, and dialog 2 is opened.
 */
package com.mivorio.dev710560.app830305;

final class Audio364601TrackInfoShowRunnable
    implements Runnable
{

    Audio364601TrackInfoShowRunnable(Audio364601 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio364601.access$5300(owner);
        // Unlike the tag listener, access$5500 runs here before the fields are set, not after
        // access$5100.
        Audio364601.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio364601.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio364601 owner;
    final AudioItem item;
}
