/*
 * Routes a station-info lookup for one AudioItem to Audio364604. A loaded ShoutcastInfo goes to
 * showTrackInfo with the item, and an error reason is kept in lastBadHtml only for status -3 or
 * -1.
 */
package com.mivorio.dev710560.app830305;

final class Audio364604StationInfoListener implements RemoteInfoTask.ResultListener {
	final Audio364604 outer;
	final AudioItem item;

	Audio364604StationInfoListener(Audio364604 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		Audio364604.showTrackInfo(this.outer, this.item, info);
	}

	@Override
	public final void onError(String reason, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
		    this.outer.lastBadHtml = reason;
		}
	}
}
