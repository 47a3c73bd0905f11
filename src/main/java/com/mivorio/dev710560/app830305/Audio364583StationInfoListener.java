/*
 * Passes the outcome of a station query for one AudioItem back to the Audio364583 that started it.
 * A result goes to showTrackInfo together with the item. An error with status -3 or -1 stores its
 * string in lastBadHtml, and any other error status is dropped.
 */
package com.mivorio.dev710560.app830305;

final class Audio364583StationInfoListener implements RemoteInfoTask.ResultListener {
        final AudioItem item;
        final Audio364583 owner;
        
        Audio364583StationInfoListener(Audio364583 activity, AudioItem audioItem) {
                super();
                owner = activity;
                item = audioItem;
        }

        @Override
        public final void onResult(ShoutcastInfo info) {
                owner.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String errorString, int requestStatus) {
                if (requestStatus == -3
                                || requestStatus == -1) {
                        owner.lastBadHtml = errorString;
                }
        }
}
