/*
 * Calls showTrackInfo with the result of a station-info lookup; error codes -3 and -1 store the
 * error text in lastBadHtml.
 */
package com.mivorio.dev710560.app830305;

final class Audio364577StationInfoListener implements RemoteInfoTask.ResultListener
{

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        switch (code)
        {
        // Any other code leaves the activity unchanged.
        default:
            return;

        case -3: 
        case -1: 
            // The first error argument is stored as given.
            outer.lastBadHtml = url;
            return;
        }
    }

    Audio364577StationInfoListener(Audio364577 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    final Audio364577 outer;

	final AudioItem item;
}
