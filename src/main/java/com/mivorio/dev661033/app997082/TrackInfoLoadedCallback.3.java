/*
 * Handles a finished track-info lookup: removes dialog 3, fills the activity's track-info fields
 * from the result and the item, and shows dialog 2, calling three activity helpers along the way.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  
  final Audio554097 activity;
  final AudioItem item;
  
  TrackInfoLoadedCallback(Audio554097 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo result) {
    activity.removeDialog(3);
    Audio554097.access$4500(activity);
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // instead of keeping an earlier track's values.
    if (result != null) {
      activity.trackInfoArtist = result.artist;
      activity.trackInfoAlbum = result.album;
      activity.trackInfoYear = result.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio554097.access$4300(activity);
    activity.showingTrackInfo = true;
    Audio554097.access$4700(activity);
    activity.showDialog(2);
  }
  
}
