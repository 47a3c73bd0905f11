/*
 * Fills Audio364601's track-info fields from tag data for one AudioItem and then opens dialog 2.
 * Title and description come from the item, while artist, album and year come from the TrackInfo,
 * or are blank when it is null.
 */
package com.mivorio.dev710560.app830305;

final class Audio364601TagInfoListener
    implements InfoListener
{

    Audio364601TagInfoListener(Audio364601 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        // access$5300 runs before any field is written.
        Audio364601.access$5300(owner);
        owner.trackTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // access$5100 and access$5500 run only after every field is set.
        Audio364601.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio364601.access$5500(owner);
        owner.showDialog(2);
    }

    final Audio364601 owner;
    final AudioItem item;
}
