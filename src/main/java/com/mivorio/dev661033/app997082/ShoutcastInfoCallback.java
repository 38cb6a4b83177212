/*
 * Receives a MetadataTask result, passing a ShoutcastInfo with the item to the activity's
 * showTrackInfo; any other error code is ignored and leaves the activity unchanged.
 */
package com.mivorio.dev661033.app997082;

final class ShoutcastInfoCallback implements MetadataTask.LoadCallback {

  final Audio554097 activity;
  final AudioItem item;
  
  ShoutcastInfoCallback(Audio554097 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(ShoutcastInfo result) {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(final String url,
      final int errorCode) {
    // only these error codes remember the failing URL
    if (errorCode == -3
        || errorCode == -1) {
      activity.lastBadHtml = url;
    }
  }

}
