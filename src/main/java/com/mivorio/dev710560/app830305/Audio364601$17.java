package com.mivorio.dev710560.app830305;

final class Audio364601$17
    implements InfoListener
{

    Audio364601$17(Audio364601 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        // Field assignments must come before showDialog(2). A null trackinfo blanks the artist,
        // album and year instead of keeping the previous track's values.
        this$0.removeDialog(3);
        Audio364601.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        // The title and description come from the item either way, and only artist, album and year
        // come from the lookup.
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio364601.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio364601.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audio364601 this$0;
    final AudioItem val$item;
}
