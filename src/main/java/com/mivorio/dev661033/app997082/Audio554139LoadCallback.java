package com.mivorio.dev661033.app997082;

final class Audio554139LoadCallback implements MetadataTask.LoadCallback {
   final Audio554139 this$0;
   final AudioItem val$item;

   Audio554139LoadCallback(Audio554139 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onLoaded(ShoutcastInfo result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the HTML on this$0.lastBadHtml. Other error codes are dropped.
      if (code == -3 || code == -1) {
         this.this$0.lastBadHtml = html;
      }
   }
}
