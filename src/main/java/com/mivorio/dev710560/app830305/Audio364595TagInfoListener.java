/*
 * Copies the tags loaded for one AudioItem into Audio364595's info fields, then removes dialog 3
 * and shows dialog 2. Title and description come from the item; artist, album and year from the
 * TrackInfo, or empty strings when it is null; the comment is always cleared.
 */
package com.mivorio.dev710560.app830305;

final class Audio364595TagInfoListener implements InfoListener {
	final Audio364595 outer;
	
	final AudioItem audioItem;
	
	Audio364595TagInfoListener(final Audio364595 outer, final AudioItem item) {
			super();
			this.outer = outer;
			audioItem = item;
			return;
		}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
			outer.removeDialog(3);
			Audio364595.access$5300(outer);
			outer.infoTitle = audioItem.title;
			if (trackInfo != null) {
				outer.infoArtist = trackInfo.artist;
				outer.infoAlbum = trackInfo.album;
				outer.infoYear = trackInfo.year;
			}
			else {
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoYear = "";
			}
			outer.infoComment = "";
			outer.infoDescription = audioItem.description;
			Audio364595.access$5100(outer);
			outer.infoDialogReady = true;
			Audio364595.access$5500(outer);
			outer.showDialog(2);
		}
	
}
