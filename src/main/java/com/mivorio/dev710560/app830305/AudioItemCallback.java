/*
 * Passes the outcome of a remote info lookup for one AudioItem to the Audio364594 activity, which
 * shows the results; for error codes -3 and -1 it keeps the HTML in lastBadHtml.
 */
package com.mivorio.dev710560.app830305;

final class AudioItemCallback implements RemoteInfoTask.ResultListener {
	final Audio364594 activity;
	final AudioItem item;

	AudioItemCallback(Audio364594 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}
}
