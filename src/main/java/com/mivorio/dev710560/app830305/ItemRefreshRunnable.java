package com.mivorio.dev710560.app830305;

final class ItemRefreshRunnable implements Runnable {
	ItemRefreshRunnable(final Audio364603 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);

		// Close any open dialogs and open/create a new dialog to show the
		// track information and description.
		owner.dismissDialogs();

		owner.configureTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Only title and description are known here. The other fields are blanked so values from
		// an earlier track do not carry over.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.sanitizeTrackInfoValues();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio364603 owner;
	final AudioItem item;
}
