/*
 * Callback that copies a TrackInfo result for the captured AudioItem into the Audio364573 owner's
 * track-info fields and then opens dialog 2.
 */
package com.mivorio.dev710560.app830305;

final class Audio364573TagInfoListener implements TrackInfoCallback
{ final Audio364573 owner;

	final AudioItem item;
	
    Audio364573TagInfoListener(Audio364573 activity, AudioItem item)
    {
    	owner = activity;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio364573.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so values from
        // an earlier track do not carry over.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The comment is always emptied and the URL comes from the item, not from the tag result.
        owner.trackInfoComment = "";
        owner.trackInfoUrl = item.url;
        Audio364573.access$5100(owner);
        // This is set before dialog 2 is shown.
        owner.trackInfoReady = true;
        Audio364573.access$5500(owner);
        owner.showDialog(2);
    }
}
