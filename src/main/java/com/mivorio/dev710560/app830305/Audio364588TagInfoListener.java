/*
 * Callback for one AudioItem's tag lookup. It calls removeDialog(3) and stopTrackInfoRequest on
 * the outer Audio364588, copies the item's title and description and the result's artist, album
 * and genre into its fields, then runs updateTrackInfo and shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev710560.app830305;

final class Audio364588TagInfoListener implements InfoListener {
   Audio364588TagInfoListener(Audio364588 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      this.outer.stopTrackInfoRequest();
      this.outer.infoTitle = this.item.title;
      // A null result still opens dialog 2, with artist, album and genre set to empty strings.
      if(info != null) {
         this.outer.infoArtist = info.artist;
         this.outer.infoAlbum = info.album;
         this.outer.infoGenre = info.genre;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoGenre = "";
      }

      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      this.outer.updateTrackInfo();
      this.outer.showingTrackInfo = true;
      this.outer.trackInfoScrollY = 0;
      this.outer.showDialog(2);
   }

   final Audio364588 outer;
   final AudioItem item;
}
