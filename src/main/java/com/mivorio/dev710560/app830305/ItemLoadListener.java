/*
 * Forwards a fetched result for its item to the owner; on error codes -3 or -1 it keeps the
 * returned HTML in the owner and ignores every other code.
 */
package com.mivorio.dev710560.app830305;

final class ItemLoadListener implements TrackResultFetcher.ResultListener {
    final Audio364591 owner;
    final AudioItem item;

    ItemLoadListener(Audio364591 _that, AudioItem _item) {
        owner = _that;
        item = _item;
    }

    @Override
    public final void onResult(TrackResult result) {
        owner.itemLoaded(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
