/*
 * Fills the activity's info fields once a tag lookup for one item ends, then swaps dialog 3 for
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * track, or are empty when it is null.
 */
package com.mivorio.dev710560.app830305;

final class Audio364597TagInfoListener implements InfoListener
{
	Audio364597TagInfoListener(Audio364597 activity, AudioItem item)
	{
		audio = activity;
		item_current = item;
	}
	
	final Audio364597 audio;
	final AudioItem item_current;

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		audio.removeDialog(3);

		audio.clearTrackInfo();

		audio.infoTitle = item_current.title;
		if(track != null)
		{
			audio.infoArtist = track.artist;
			audio.infoAlbum = track.album;
			audio.infoYear = track.year;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item_current.description;

		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
	}
}
