/*
 * Passes a successful load to the activity's showTrackInfo with the item it was created for; on
 * error, only codes -3 and -1 save the URL to lastBadHtml.
 */
package com.mivorio.dev661033.app997082;

/**
 * Receives the result of a metadata lookup for an audio item.
 */
final class Audio554069LoadCallback implements MetadataTask.LoadCallback {
	final Audio554069 activity;
	final AudioItem item;

	Audio554069LoadCallback(Audio554069 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = url;
		}
	}
}
