/*
 * Receives the result of a MetadataTask load for one item, passing loaded Shoutcast info to the
 * activity's showTrackInfo. On error code -3 or -1 it keeps the failing URL in the activity's
 * lastBadHtml.
 */
package com.mivorio.dev661033.app997082;

final class AudioDownloadListener implements MetadataTask.LoadCallback {
	final Audio554125 activity;
	final AudioItem item;
	
	AudioDownloadListener(Audio554125 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo shoutCastInfo) {
		activity.showTrackInfo(item, shoutCastInfo);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Remember the URL for these error codes
		if (errorCode == -3 || errorCode == -1) {
			// Other error codes leave lastBadHtml as it was.
			activity.lastBadHtml = url;
		}
	}
}
