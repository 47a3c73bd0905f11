/*
 * Passes a successful remote info result to the owner's showTrackInfo for the stored item. On
 * error, it keeps the returned HTML in the owner's lastBadHtml only for codes -3 and -1 and
 * ignores all other codes.
 */
package com.mivorio.dev710560.app830305;

final class ItemResultListener implements RemoteInfoTask.ResultListener {
	ItemResultListener(final Audio364603 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(final String lastBadHtml, final int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = lastBadHtml;
	}
	
	final Audio364603 owner;
	final AudioItem item;
}
