/*
 * Forwards one RemoteInfoTask outcome to its Audio364586 owner: success calls showRemoteInfo,
 * while failures only touch the owner's lastBadHtml.
 */
package com.mivorio.dev710560.app830305;

final class Audio364586StationInfoListener implements RemoteInfoTask.ResultListener {
    final Audio364586 owner;
    private final AudioItem item;

    Audio364586StationInfoListener(Audio364586 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        // The item captured at construction is passed along, since the callback delivers only the
        // ShoutcastInfo.
        this.owner.showRemoteInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String result, int errorCode) {
        // Only error codes -3 and -1 keep the result in lastBadHtml. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = result;
        }
    }
}
