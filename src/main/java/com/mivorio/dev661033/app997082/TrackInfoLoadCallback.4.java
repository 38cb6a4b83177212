/*
 * Passes a successful metadata load to the activity's showTrackInfo together with the item. On
 * error it keeps the returned html in lastBadHtml only for status -3 or -1 and ignores other
 * errors.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoLoadCallback implements MetadataTask.LoadCallback {

	final Audio554113 activity;
	final AudioItem item;

	TrackInfoLoadCallback(final Audio554113 activity1, final AudioItem item1) {
		activity = activity1;
		item = item1;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int httpStatus) {
		if(httpStatus == -3 || httpStatus == -1) {
			activity.lastBadHtml = html;
		}
	}
}
