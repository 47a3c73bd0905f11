/*
 * Routes the result of a RemoteInfoTask for one AudioItem back to an Audio364596 activity. A
 * result opens showTrackInfoDialog with the item. Error code -1 or -3 records the failing URL in
 * lastErrorMessage.
 */
package com.mivorio.dev710560.app830305;

final class Audio364596StationInfoListener
implements RemoteInfoTask.ResultListener {
    final Audio364596 outer;
    final AudioItem item;

    Audio364596StationInfoListener(Audio364596 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.outer.showTrackInfoDialog(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.outer.lastErrorMessage = url;
            return;
        }
    }
}
