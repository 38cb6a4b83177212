package com.mivorio.dev661033.app997082;

final class Audio554127TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio554127 activity;
  final AudioItem item;

  Audio554127TrackInfoCallback(Audio554127 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.pendingTask = null; this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // With no track info, the fields are set to empty strings rather than null. The Shoutcast
    // field is always blanked on this path. showingTrackInfo is set before trackInfoScrollY is reset and
    // before dialog 2 is shown.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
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
