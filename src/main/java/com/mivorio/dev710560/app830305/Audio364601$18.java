package com.mivorio.dev710560.app830305;

final class Audio364601$18
    implements Runnable
{

    Audio364601$18(Audio364601 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Used when no track info is available. All lookup fields are blanked, and the item
        // supplies the title and description before dialog 2 opens.
        this$0.removeDialog(3);
        Audio364601.access$5300(this$0);
        Audio364601.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audio364601.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio364601 this$0;
    final AudioItem val$item;
}
