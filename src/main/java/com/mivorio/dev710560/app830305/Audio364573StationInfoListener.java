/*
 * Forwards an ItemCallback outcome for one AudioItem to its Audio364573 owner: a TrackResult goes
 * to Audio364573.access$3300 with the owner and item, and error codes -3 and -1 store the given
 * url in owner.lastErrorMessage; other codes do nothing.
 */
package com.mivorio.dev710560.app830305;

final class Audio364573StationInfoListener implements ItemCallback.ResultListener
{ final Audio364573 owner;

	final AudioItem item;
	
    Audio364573StationInfoListener(Audio364573 activity, AudioItem item)
    {
    	owner = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result)
    {
    	Audio364573.access$3300(owner, item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
	    switch (code) {
	    case -3:
	    case -1:
	        owner.lastErrorMessage = url;
	        break;
	    }
    }
}
