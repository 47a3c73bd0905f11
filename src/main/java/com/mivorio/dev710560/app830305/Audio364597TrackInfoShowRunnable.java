/*
 * Shows the info dialog for an item without tag data: removes dialog 3, clears the info fields so
 * only the item's title and description are set, resets the scroll offset to zero, then shows
 * dialog 2.
 */
package com.mivorio.dev710560.app830305;

final class Audio364597TrackInfoShowRunnable implements Runnable
{
	Audio364597TrackInfoShowRunnable(Audio364597 activity, AudioItem item)
	{
		audio = activity;
		item_current = item;
	}
	
	final Audio364597 audio;
	final AudioItem item_current;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoScrollY = 0;
		audio.infoTitle = item_current.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item_current.description;

		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
