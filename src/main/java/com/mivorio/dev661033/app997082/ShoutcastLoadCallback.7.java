/*
 * Load callback that passes the Shoutcast info for the item to Audio554143.loadTrackInfo, and on
 * some errors stores the returned text in the owner.
 */
package com.mivorio.dev661033.app997082;

final class ShoutcastLoadCallback implements ShoutcastInfoLoader.LoadCallback {

  private final Audio554143 owner;
  private final AudioItem item;

  ShoutcastLoadCallback(Audio554143 audio,
                        AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onLoaded(ShoutcastInfo info) {
    Audio554143.loadTrackInfo(owner, item, info);
  }

  @Override
  public final void onError(String html,
                                int loadError) {
    // Keep the returned text for these two error codes
    if (loadError == -3 ||
        loadError == -1) {
      // Any other error code leaves lastHtml as it was, keeping text from an earlier matching
      // error.
      owner.lastHtml = html;
    }
  }
}
