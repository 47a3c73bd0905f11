/*
 * Runs in place of a metadata result. It closes progress dialog 3 and then opens info dialog 2 for
 * one item, calling the owner's static helpers in between.
 */
package com.mivorio.dev710560.app830305;

final class Audio364571TrackInfoShowRunnable implements Runnable 
{
	final Audio364571 owner;
	final AudioItem item;
	
	Audio364571TrackInfoShowRunnable(Audio364571 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	/**
	 * Shows only the item's title and description, with every other field blanked.
	 */
	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		
		Audio364571.resetTrackInfoFields(owner);
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio364571.prepareTrackInfoDialog(owner);
		
    	// Set before the display refresh and showDialog(2), in the same order as the tag listener.
    	owner.showingTrackInfo = true;
    	Audio364571.updateTrackInfoDisplay(owner);
    	
    	owner.showDialog(2);
	}
}
