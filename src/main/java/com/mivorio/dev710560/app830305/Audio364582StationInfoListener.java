/*
 * Passes the outcome of a RemoteInfoTask for one AudioItem to an Audio364582 activity: a result
 * goes to activity.showTrackInfo together with the stored item, and some errors record their
 * string on the activity.
 */
package com.mivorio.dev710560.app830305;

final class Audio364582StationInfoListener implements RemoteInfoTask.ResultListener {
//------------------------------------------------------------------------------------------------------------------------

@Override
public final void onResult(ShoutcastInfo result)
{
    activity.showTrackInfo(item,result);
} //onResult

@Override
public final void onError(String errorString,int infoCode)
{
    // Only info codes -3 and -1 store the error string in activity.lastBadHtml. Every other code
    // is dropped without any effect.
    switch (infoCode)
    {
        case -3:
        case -1:
            activity.lastBadHtml = errorString;
            break;

        default:
            break;
    } //switch
} //onError

final Audio364582 activity;
final AudioItem item;

Audio364582StationInfoListener(Audio364582 activity,final AudioItem item)
{
    this.activity = activity;
    this.item = item;
} //ctor

} //class Audio364582StationInfoListener
