/*
 * Sends a remote info result for one item to showTrackInfo; error codes -3 and -1 record the
 * failing URL on the owner, and other codes are ignored.
 */
package com.mivorio.dev710560.app830305;

final class Audio364575ResultListener implements RemoteInfoTask.ResultListener {
	final Audio364575 owner;
	final AudioItem item;

	Audio364575ResultListener(final Audio364575 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String shoutcastUrl, final int error) {
		switch (error) {
			case -3:
			case -1:
				owner.failedShoutcastUrl = shoutcastUrl;
				break;
		}
	}
}
