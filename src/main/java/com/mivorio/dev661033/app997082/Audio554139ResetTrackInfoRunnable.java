package com.mivorio.dev661033.app997082;

final class Audio554139ResetTrackInfoRunnable implements Runnable {
   final Audio554139 this$0;
   final AudioItem val$item;

   Audio554139ResetTrackInfoRunnable(Audio554139 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // This is the same sequence as the track info listener without any track info. Only title
      // and description come from val$item. Here access$4700 runs before the fields are set.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null; this.this$0.pendingTrackItem = null;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
