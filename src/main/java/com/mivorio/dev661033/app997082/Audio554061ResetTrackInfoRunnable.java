/*
 * Runnable that replaces the track info shown by the activity with the item's own title and
 * description, blanks artist, album, year and Shoutcast text, then opens dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554061ResetTrackInfoRunnable implements Runnable {
   final Audio554061 activity;
   final AudioItem item;

   Audio554061ResetTrackInfoRunnable(Audio554061 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Clearing infoTask and pendingItem first marks the lookup as finished before dialog 2
      // opens.
      this.activity.infoTask = null; this.activity.pendingItem = null;
      this.activity.trackInfoScrollY = 0;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
