/*
 * Applies a TrackInfo lookup result for one item to the activity: it closes dialog 3, clears
 * infoTask and pendingItem, copies artist, album and year from the result, and opens dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554061TrackInfoCallback implements TrackInfoCallback {
   final Audio554061 activity;
   final AudioItem item;

   Audio554061TrackInfoCallback(Audio554061 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.infoTask = null; this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // With a null result, artist, album and year become empty strings rather than null, so the
      // dialog still opens.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      this.activity.trackInfoScrollY = 0;
      this.activity.showDialog(2);
   }
}
