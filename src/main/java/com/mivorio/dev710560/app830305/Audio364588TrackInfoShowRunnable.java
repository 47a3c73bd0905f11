/*
 * Shows dialog 2 for one AudioItem without tag data. It calls removeDialog(3) and
 * stopTrackInfoRequest on the outer Audio364588, keeps only the item's title and description, sets
 * artist, album, genre and comment to empty strings, and starts the scroll at the top.
 */
package com.mivorio.dev710560.app830305;

final class Audio364588TrackInfoShowRunnable implements Runnable {
   Audio364588TrackInfoShowRunnable(Audio364588 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.stopTrackInfoRequest();
      this.outer.trackInfoScrollY = 0;
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      this.outer.updateTrackInfo();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }

   final Audio364588 outer;
   final AudioItem item;
}
