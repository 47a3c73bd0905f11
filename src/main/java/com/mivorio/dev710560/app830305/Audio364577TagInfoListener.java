package com.mivorio.dev710560.app830305;

final class Audio364577TagInfoListener implements InfoListener
{
	final Audio364577 outer;
	final AudioItem item;
	
	Audio364577TagInfoListener(Audio364577 activity, AudioItem audioitem)
    {
	    outer = activity;
	    item = audioitem;
	}
	
	/**
	 * Title and description always come from the item. A null trackinfo blanks artist, album and
	 * year. Fields are set before the playlist view is refreshed, then dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.hideTrackInfoLoading();
		outer.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;	
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setupPlaylistView();
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
	}
}
