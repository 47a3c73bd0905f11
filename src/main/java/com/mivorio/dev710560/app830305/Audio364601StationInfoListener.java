/*
 * Hands a Shoutcast lookup result for one AudioItem to Audio364601.access$3300, and onTitleChanged
 * stores its string in lastBadHtml only when the code is -3 or -1.
 */
package com.mivorio.dev710560.app830305;

final class Audio364601StationInfoListener implements ShoutcastInfoFetcher.ResultListener {

    Audio364601StationInfoListener(Audio364601 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        Audio364601.access$3300(owner, item, info);
    }

    @Override
    public final void onTitleChanged(String s, int i)
    {
        if(i != -3 && i != -1)
            return;
        owner.lastBadHtml = s;
    }

    final Audio364601 owner;
    final AudioItem item;
}
