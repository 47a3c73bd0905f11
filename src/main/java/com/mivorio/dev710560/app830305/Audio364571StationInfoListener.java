/*
 * Hands a remote info result for one audio item to the owning Audio364571's showTrackInfo. On
 * error, types -1 and -3 store the given message in the owner's lastBadHtml; other types leave it
 * unchanged.
 */
package com.mivorio.dev710560.app830305;

final class Audio364571StationInfoListener implements RemoteInfoTask.ResultListener
{
	final Audio364571 owner;
    final AudioItem item;
    
    Audio364571StationInfoListener(Audio364571 activity, AudioItem audioItem)
    {
    	owner = activity;
    	item = audioItem;
    }
    
    @Override
    public final void onResult(ShoutcastInfo info)
    {
    	owner.showTrackInfo(item, info);
    }
    
    @Override
    public final void onError(String errorMessage, int errorType)
    {
    	switch(errorType)
    	{
    		case -3:
    		case -1:
    			owner.lastBadHtml = errorMessage;
    			break;
    		default:
    			break;
    	}
    }
}
