package com.mivorio.dev710560.app830305;

final class Audio364573$16 implements ItemCallback.ResultListener
{ final Audio364573 owner;

	final AudioItem item;
	
    Audio364573$16(Audio364573 this$0, AudioItem val$item)
    {
    	owner = this$0;
        this.item = val$item;
    }

    @Override
    public final void onResult(TrackResult result)
    {
    	Audio364573.access$3300(owner, item, result);
    }

    @Override
    public final void onError(String result, int exception)
    {
	    // Only codes -3 and -1 record the message for the owner; any other code is ignored.
	    switch (exception) {
	    case -3:
	    case -1:
	        owner.lastErrorMessage = result;
	        break;
	    }
    }
}
