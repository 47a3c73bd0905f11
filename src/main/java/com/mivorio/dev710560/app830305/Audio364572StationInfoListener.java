/*
 * Forwards one RemoteInfoTask outcome for a fixed AudioItem to its Audio364572 owner: a result
 * goes to showTrackInfo, and some errors are recorded on the owner.
 */
package com.mivorio.dev710560.app830305;

final class Audio364572StationInfoListener implements RemoteInfoTask.ResultListener {
	final Audio364572 owner;
	final AudioItem audioItem;

	Audio364572StationInfoListener(Audio364572 activity, AudioItem audioitem) {
		super();
		owner = activity;
		audioItem = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo trackresult) {
		owner.showTrackInfo(audioItem, trackresult);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 store the returned text in lastBadHtml; any other code leaves the
		// owner untouched.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
