/*
 * Passes metadata loader results to Audio554137: a successful load hands the ShoutcastInfo and
 * item to loadTrackInfo, while two error codes keep the returned HTML.
 */
package com.mivorio.dev661033.app997082;

final class MetadataLoadCallback implements LoadCallback
{
  private final Audio554137 audio;
  private final AudioItem   item;
  MetadataLoadCallback(final Audio554137 audio, final AudioItem ai)
  {
    super();
    this.audio = audio;
    this.item = ai;
  }
  @Override
  public final void onLoaded(ShoutcastInfo s)
  {
    audio.loadTrackInfo(item, s);
  }
  @Override
  public final void onError(String html, int errorCode)
  {
		if (errorCode == -3 || errorCode == -1)
		{
			audio.lastBadHtml = html;
		}
  }
}
