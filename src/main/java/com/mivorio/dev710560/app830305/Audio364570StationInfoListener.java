/*
 * Carries one audio item's remote info result back to its Audio364570: a result goes to
 * showTrackInfo with that item. Only error codes -1 and -3 store the url in the owner's
 * lastBadHtml; other codes are dropped.
 */
package com.mivorio.dev710560.app830305;

final class Audio364570StationInfoListener implements RemoteInfoTask.ResultListener
{
    final Audio364570 owner;
    final AudioItem item;

    Audio364570StationInfoListener(Audio364570 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        switch(code)
        {
            case -3:
            case -1:
                break;

            default:
                return;
        }

        owner.lastBadHtml = url;
    }
}
