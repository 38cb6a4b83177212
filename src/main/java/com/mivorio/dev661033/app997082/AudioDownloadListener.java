package com.mivorio.dev661033.app997082;

/**
 * Passes one item's load result to the activity.
 */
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
	public final void onError(String html, int errorReason) {
		// Remember the HTML for these error codes
		if (errorReason == -3 || errorReason == -1) {
			activity.lastBadHtml = html;
		}
	}
}
