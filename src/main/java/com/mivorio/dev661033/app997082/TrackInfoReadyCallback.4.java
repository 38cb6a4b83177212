package com.mivorio.dev661033.app997082;

final class TrackInfoReadyCallback implements TrackInfoListener {
  final Audio554120 activity;
  final AudioItem item;

  TrackInfoReadyCallback(final Audio554120 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    // Dialog 3 is removed and the state reset before the fields are set, so the reset cannot clear
    // them.
    activity.removeDialog(3);
    Audio554120.resetTrackInfoState(activity);
    activity.trackInfoTitle = item.title;
    // A null info still shows dialog 2, with artist, album and year left empty.
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio554120.refreshTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    Audio554120.dismissTrackInfoLoading(activity);
    activity.showDialog(2);
  }
}
