/*
 * Fills the Audio364573 owner's track-info fields for one AudioItem from its title and url alone,
 * then sets trackInfoReady and shows dialog 2.
 */
package com.mivorio.dev710560.app830305;

final class Audio364573TrackInfoShowRunnable
    implements Runnable
{ final Audio364573 owner;

	final AudioItem item;
	
    Audio364573TrackInfoShowRunnable(Audio364573 activity, AudioItem item)
    {
    	owner = activity;
        this.item = item;
        
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and the owner's access$5300 and access$5500 run before any info
        // field is written.
        owner.removeDialog(3);
        Audio364573.access$5300(owner);
        Audio364573.access$5500(owner);
        owner.trackInfoTitle = item.title;
        // Artist, album, year and comment are set to empty strings so no values from a previously
        // shown item remain.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoComment = "";
        owner.trackInfoUrl = item.url;
        Audio364573.access$5100(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
