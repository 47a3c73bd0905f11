/*
 * Turns tag data for one audio item into the owning Audio364571's track-info fields and opens its
 * dialog 2, removing dialog 3 first. Artist, album and year come from the TrackInfo, or are empty
 * when it is null. Title and description come from the item, and the shoutcast text is cleared.
 */
package com.mivorio.dev710560.app830305;

final class Audio364571TagInfoListener implements InfoListener 
{
	final Audio364571 owner;
	final AudioItem item;
	
	Audio364571TagInfoListener(Audio364571 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
	
   	@Override
    public final void onTrackInfo(TrackInfo ti)
    {
    	owner.removeDialog(3);
    	
    	Audio364571.resetTrackInfoFields(owner);
    	
    	owner.trackInfoTitle = item.title;
    	if (ti != null)
    	{
    		owner.trackInfoArtist = ti.artist;
    		owner.trackInfoAlbum = ti.album;
    		owner.trackInfoYear = ti.year;
    	}
    	else
    	{
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio364571.prepareTrackInfoDialog(owner);
		
    	owner.showingTrackInfo = true;
    	Audio364571.updateTrackInfoDisplay(owner);
    	owner.showDialog(2);
    }
}
