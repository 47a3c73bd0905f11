/*
 * Receives station info results for one AudioItem on behalf of Audio364595. A result goes with the
 * item to Audio364595.access$3300; a message with code -3 or -1 stores its text in streamFormat,
 * and every other code is ignored.
 */
package com.mivorio.dev710560.app830305;

final class Audio364595StationInfoListener implements RemoteInfoTask.ResultListener {
	final Audio364595 outer;
	
	final AudioItem audioItem;
	
	Audio364595StationInfoListener(final Audio364595 outer, final AudioItem item) {
			super();
			this.outer = outer;
			audioItem = item;
			return;
		}
	
	@Override
	public final void onInfoReceived(final ShoutcastInfo shoutcastInfo) {
			Audio364595.access$3300(outer, audioItem, shoutcastInfo);
			return;
		}
	
	@Override
	public final void onMessage(final String format, final int code) {
			switch (code) {
			case -3:
			case -1:
				outer.streamFormat = format;
				break;
			case -5:
			case -4:
			case -2:
			default:
		}
		}
	
}
