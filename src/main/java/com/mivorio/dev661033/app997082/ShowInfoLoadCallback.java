package com.mivorio.dev661033.app997082;

final class ShowInfoLoadCallback implements MetadataTask.LoadCallback {
  final Audio554120 activity;
  final AudioItem item;

  ShowInfoLoadCallback(final Audio554120 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(final ShoutcastInfo result) {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(final String url, final int errorCode) {
    // Only error codes -3 and -1 keep the URL as lastBadHtml. Other errors are ignored.
    if (errorCode == -3 || errorCode == -1) {
      activity.lastBadHtml = url;
    }
  }
}
