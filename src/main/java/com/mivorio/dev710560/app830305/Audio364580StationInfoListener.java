/*
 * Passes a finished station lookup to the owning Audio364580 for display. On error code -3 or -1
 * it records the failing URL in the owner's lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev710560.app830305;

final class Audio364580StationInfoListener implements RemoteInfoTask.ResultListener {

	final AudioItem item;
	final Audio364580 owner;

	Audio364580StationInfoListener(Audio364580 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo oInfo) {
		owner.showTrackInfo(item, oInfo);
	}

	@Override
	public final void onError(String lastBadUrl, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = lastBadUrl;
			break;
		}
	}
}
