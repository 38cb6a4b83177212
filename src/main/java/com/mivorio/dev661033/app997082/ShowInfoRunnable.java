/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and
 * Shoutcast empty. It removes dialog 3, clears the pending task and item, resets the scroll
 * position and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class ShowInfoRunnable implements Runnable {
  final Audio554120 activity;
  final AudioItem item;

  ShowInfoRunnable(final Audio554120 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.pendingTask = null; activity.pendingItem = null;
    activity.trackInfoScrollY = 0;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
