/*
 * Receives the result of a remote station lookup for one audio item. A ShoutcastInfo result goes
 * with that item to the activity's showTrackInfo. An error with code -3 or -1 stores its message
 * in lastErrorMessage.
 */
package com.mivorio.dev710560.app830305;

final class Audio364589StationInfoListener
    implements RemoteInfoTask.ResultListener
{

    final Audio364589 outer;
    final AudioItem item;

    Audio364589StationInfoListener(Audio364589 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String msg, int errorCode)
    {
        // Only these error codes keep their message
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        }
        // For example, code -2 returns early and leaves the previous message in place.
        outer.lastErrorMessage = msg;
    }
}
