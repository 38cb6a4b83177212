/*
 * Relays metadata load results for one item to the activity, passing on success the item captured
 * at construction together with the loaded info.
 */
package com.mivorio.dev661033.app997082;

final class ShoutcastLoadCallback implements MetadataLoader.LoadCallback {
	final Audio554122 activity;
	final AudioItem item;
	ShoutcastLoadCallback(Audio554122 activity_, AudioItem item) {
		activity = activity_;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		activity.onShoutcastInfoLoaded(item, shoutcastInfo);
	}

	@Override
	public final void onError(String feedUrl, int errorType) {
		// Only error types -3 and -1 record feedUrl in lastHtml; any other error is ignored.
		if (errorType == -3 ||
				errorType == -1) {
			activity.lastHtml = feedUrl;
		}
	}
}
