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
  public final void onError(final String message, final int statusCode) {
    // Only status codes -3 and -1 keep the message as lastBadHtml. Other errors are ignored.
    if (statusCode == -3 || statusCode == -1) {
      activity.lastBadHtml = message;
    }
  }
}
