/*
 * When track info arrives, removes dialog 3, clears the activity's pending task and item, and
 * fills its track-info fields from the item and the info. Artist, album and year are left empty
 * when info is null. It then resets the scroll position and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554120TrackInfoCallback implements TrackInfoCallback {
  final Audio554120 activity;
  final AudioItem item;

  Audio554120TrackInfoCallback(final Audio554120 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    // Dialog 3 is removed and the pending task and item cleared before the fields are set.
    activity.removeDialog(3);
    activity.pendingTask = null; activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The Shoutcast field is cleared on both paths.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.showingTrackInfo = true;
    activity.trackInfoScrollY = 0;
    activity.showDialog(2);
  }
}
