package com.mivorio.dev661033.app997082;

final class Audio554139ResetTrackInfoRunnable implements Runnable {
   final Audio554139 audio;
   final AudioItem item;

   Audio554139ResetTrackInfoRunnable(Audio554139 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // This is the same sequence as the track info listener without any track info. Only title
      // and description come from item. Here the request is cleared before the fields are set.
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null; this.audio.pendingTrackItem = null;
      this.audio.trackInfoScrollY = 0;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
