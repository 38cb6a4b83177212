package com.mivorio.dev661033.app997082;

final class Audio554139TrackInfoCallback implements TrackInfoCallback {
   final Audio554139 audio;
   final AudioItem item;

   Audio554139TrackInfoCallback(Audio554139 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before the fields are filled. With no trackInfo, artist, album and
      // year fall back to empty strings, while title and description still come from item.
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null; this.audio.pendingTrackItem = null;
      this.audio.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // showingTrackInfo is set before showDialog(2).
      this.audio.showingTrackInfo = true;
      this.audio.trackInfoScrollY = 0;
      this.audio.showDialog(2);
   }
}
