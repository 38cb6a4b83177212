package com.mivorio.dev661033.app997082;

final class Audio554139LoadCallback implements MetadataTask.LoadCallback {
   final Audio554139 audio;
   final AudioItem item;

   Audio554139LoadCallback(Audio554139 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(ShoutcastInfo result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int errorCode) {
      // Only codes -3 and -1 keep the failing URL in audio.lastBadHtml. Other error codes are dropped.
      if (errorCode == -3 || errorCode == -1) {
         this.audio.lastBadHtml = url;
      }
   }
}
