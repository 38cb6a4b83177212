package com.mivorio.dev661033.app997082;

final class Audio554127ResetTrackInfoRunnable
  implements Runnable
{
  final Audio554127 activity;
  final AudioItem item;

  Audio554127ResetTrackInfoRunnable(Audio554127 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingTask = null; this.activity.pendingItem = null;
    // Same result as a null track info, except that trackInfoScrollY is reset before the fields and
    // showingTrackInfo are set.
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
