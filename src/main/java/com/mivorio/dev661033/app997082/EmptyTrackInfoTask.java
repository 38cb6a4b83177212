/*
 * Shows track info built from the item alone: artist, album, year and Shoutcast text are left
 * empty, and dialog 3 is swapped for dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class EmptyTrackInfoTask implements Runnable {

  final Audio554097 activity;
  final AudioItem item;

  EmptyTrackInfoTask(Audio554097 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  public final void run() {
    activity.removeDialog(3);
    // Clears the activity's references to the running metadata task and to the item waiting on it.
    activity.metadataTask = null; activity.pendingTrackItem = null;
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
