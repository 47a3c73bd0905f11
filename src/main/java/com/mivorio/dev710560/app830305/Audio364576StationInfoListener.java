/*
 * Passes the outcome of a remote station-info lookup to the activity: a result shows track info
 * for the stored item, while some error codes keep the response text.
 */
package com.mivorio.dev710560.app830305;

final class Audio364576StationInfoListener implements RemoteInfoTask.ResultListener {
	
	Audio364576StationInfoListener(Audio364576 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int status) {
		// 0xfffffffd and 0xffffffff are the int values -3 and -1; any other status is ignored.
		if (status == 0xfffffffd || status == 0xffffffff)
        	outer.lastBadHtml = html;
	}

	final Audio364576 outer;
	final AudioItem item;
}
