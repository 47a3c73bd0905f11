/*
 * Passes a loaded ShoutcastInfo and its audio item to the owner's updateFromShoutcastInfo. On
 * error, only codes -3 and -1 store the text in lastBadHtml.
 */
package com.mivorio.dev710560.app830305;

final class Audio364592StationInfoListener implements RemoteInfoTask.ResultListener {

	final Audio364592 owner;
	final AudioItem item;

	Audio364592StationInfoListener(Audio364592 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		owner.updateFromShoutcastInfo(item, info);
	}

	@Override
	public final void onError(String errorText, int error) {
		// Both cases share one assignment, and any other code leaves the switch with no effect.
		switch (error) {
		case -3:
		case -1:
			owner.lastBadHtml = errorText;	
		}
	}
}
