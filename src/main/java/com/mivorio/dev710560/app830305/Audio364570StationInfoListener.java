package com.mivorio.dev710560.app830305;

/**
 * Forwards a result to the owner's track info display; on error, the message is kept only for
 * types -3 and -1.
 */
final class Audio364570StationInfoListener implements RemoteInfoTask.ResultListener
{
    final Audio364570 owner;
    final AudioItem item;

    Audio364570StationInfoListener(Audio364570 audio364570, AudioItem audioitem)
    {
        owner = audio364570;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error type returns without changing lastBadHtml.
        switch(i)
        {
            case -3:
            case -1:
                break;

            default:
                return;
        }

        owner.lastBadHtml = s;
    }
}
