/*
 * On the activity given to its constructor, replaces dialog 3 with dialog 2 holding only the
 * item's title and description. The other info fields are blanked, and showingTrackInfo is set
 * before showDialog(2), whose prepare step reads them.
 */
package com.mivorio.dev710560.app830305;

final class Audio364577TrackInfoShowRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.hideTrackInfoLoading();
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setupPlaylistView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio364577TrackInfoShowRunnable(Audio364577 activity, AudioItem audioitem)
    {
	    outer = activity;
	    item = audioitem;
	}

	final Audio364577 outer;
	final AudioItem item;
}
