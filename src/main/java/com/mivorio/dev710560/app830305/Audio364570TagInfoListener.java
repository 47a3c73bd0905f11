/*
 * Fills the owning Audio364570 screen's track-info fields from tag data for one audio item, then
 * shows its dialog 2 after removing dialog 3. Title and description always come from the item.
 * Artist, album and year come from the TrackInfo, or stay empty when it is null, and the shoutcast
 * field is always cleared.
 */
package com.mivorio.dev710560.app830305;

final class Audio364570TagInfoListener
    implements InfoListener
{

    final Audio364570 owner;
    final AudioItem item;

    Audio364570TagInfoListener(Audio364570 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio364570.resetTrackInfoFields(owner);
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio364570.prepareTrackInfoDialog(owner);
        owner.showingTrackInfo = true;
        Audio364570.updateTrackInfoDisplay(owner);
        owner.showDialog(2);
    }
}
