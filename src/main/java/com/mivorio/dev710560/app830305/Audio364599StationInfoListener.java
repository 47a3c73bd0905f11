/*
 * Receives the outcome of a station-info lookup for one AudioItem. A result goes to the activity's
 * showTrackInfo together with that item, and an error keeps its page text on the activity.
 */
package com.mivorio.dev710560.app830305;

final class Audio364599StationInfoListener implements RemoteInfoTask.ResultListener {

    final Audio364599 activity;
    final AudioItem item;

    Audio364599StationInfoListener(Audio364599 screen, AudioItem audioItem) {
        this.activity = screen;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only these error codes keep the returned page
        if (code != -3 && code != -1) {
            return;
        }
        // Any other code leaves the previously stored lastBadHtml unchanged.
        this.activity.lastBadHtml = html;
    }

} // end Audio364599StationInfoListener
