package com.mivorio.dev710560.app830305;

final class Audio364601$16 implements ShoutcastInfoFetcher.ResultListener {

    Audio364601$16(Audio364601 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        Audio364601.access$3300(this$0, val$item, info);
    }

    @Override
    public final void onTitleChanged(String s, int i)
    {
        // Only codes -3 and -1 store the text in lastBadHtml. All other codes are ignored.
        if(i != -3 && i != -1)
            return;
        this$0.lastBadHtml = s;
    }

    final Audio364601 this$0;
    final AudioItem val$item;
}
