/*
 * Forwards a metadata load result for one item to the activity's showTrackInfo; on error, only
 * codes -3 and -1 record the failing URL in lastMetadataUrl, and other codes are dropped.
 */
package com.mivorio.dev661033.app997082;

final class Audio554061LoadCallback implements MetadataTask.LoadCallback {
   final Audio554061 activity;
   final AudioItem item;

   Audio554061LoadCallback(Audio554061 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(ShoutcastInfo info) {
      this.activity.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String url, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.activity.lastMetadataUrl = url;
      }

   }
}
