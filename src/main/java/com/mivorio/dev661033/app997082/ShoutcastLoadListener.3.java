/*
 * Receives the result of a metadata load for one item: success passes the info to showTrackInfo,
 * failure may store the HTML.
 */
package com.mivorio.dev661033.app997082;

final class ShoutcastLoadListener implements MetadataTask.LoadListener {
  final Audio554076 owner;
  final AudioItem item;

  ShoutcastLoadListener(Audio554076 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo info) {
    Audio554076.showTrackInfo(owner, item, info);
  }

  @Override
  public final void onFailed(String html, int reason) {
    // Only failure codes -3 and -1 store the HTML in lastBadHtml; other codes leave it as it was.
    if (reason == -3 || reason == -1)
      owner.lastBadHtml = html;
  }

}
