package com.mivorio.dev661033.app997082;

final class Audio554139TrackInfoCallback implements TrackInfoCallback {
   final Audio554139 this$0;
   final AudioItem val$item;

   Audio554139TrackInfoCallback(Audio554139 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before the fields are filled. With no trackInfo, artist, album and
      // year fall back to empty strings, while title and description still come from val$item.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null; this.this$0.pendingTrackItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      // showingTrackInfo is set before showDialog(2).
      this.this$0.showingTrackInfo = true;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showDialog(2);
   }
}
