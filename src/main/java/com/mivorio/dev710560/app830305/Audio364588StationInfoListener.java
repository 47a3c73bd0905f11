/*
 * Passes the outcome of a RemoteInfoTask for one audio item back to the outer object. A result
 * goes to handleShoutcastInfo, and an error may leave its message there.
 */
package com.mivorio.dev710560.app830305;

final class Audio364588StationInfoListener implements RemoteInfoTask.ResultListener {
   Audio364588StationInfoListener(Audio364588 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      // The item captured at construction is passed with the result, so the handler gets the item
      // the query was started for.
      outer.handleShoutcastInfo(this.item, info);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep the message, and all other errors are ignored.
      if(code == -3 || code == -1) {
         this.outer.infoErrorMessage = message;
      }

   }

   final Audio364588 outer;
   final AudioItem item;
}
