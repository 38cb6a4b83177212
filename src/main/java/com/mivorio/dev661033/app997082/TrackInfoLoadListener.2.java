/*
 * Metadata load listener that passes loaded Shoutcast info with its AudioItem to the activity's
 * showTrackInfo. It records the URL in lastBadHtml only for response codes -3 and -1.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoLoadListener implements MetadataTask.LoadListener {
	final Audio554138 activity;
	final AudioItem item;

	TrackInfoLoadListener(Audio554138 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onLoadStatus(String url, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			// Keep the URL for these result codes
			activity.lastBadHtml = url;
		}
	}
}
