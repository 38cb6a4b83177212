package com.mivorio.dev661033.app997082;

final class Audio554127LoadCallback
  implements MetadataTask.LoadCallback
{
  final Audio554127 activity;
  final AudioItem item;

  Audio554127LoadCallback(Audio554127 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    this.activity.loadTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only failure codes -3 and -1 keep the URL on the activity; other failures are
    // dropped.
    if ((code == -3) || (code == -1))
      this.activity.lastBad7Html = url;
  }
}
