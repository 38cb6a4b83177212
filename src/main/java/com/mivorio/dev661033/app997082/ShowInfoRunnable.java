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
    // Shows dialog 2 from the item's own title and description only. Artist, album, year and
    // shoutcast are blanked.
    activity.removeDialog(3);
    Audio554120.resetTrackInfoState(activity);
    Audio554120.dismissTrackInfoLoading(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio554120.refreshTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
