/*
 * Routes a RemoteInfoTask outcome for one item to the activity: a result goes to showTrackInfo
 * with that item, while error codes -1 and -3 store the returned HTML in lastBadHtml.
 */
package com.mivorio.dev710560.app830305;

final class Audio364597StationInfoListener implements RemoteInfoTask.ResultListener
{
	Audio364597StationInfoListener(Audio364597 activity, AudioItem item) {
		audio = activity;
		item_current = item;
	}
	
	final Audio364597 audio;
	final AudioItem item_current;

	@Override
	public final void onResult(ShoutcastInfo result) {

		audio.showTrackInfo(item_current, result);
	}


	@Override
	public final void onError(String html, int resultCode)
	{
		switch(resultCode)
		{
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
		}
	}
}
