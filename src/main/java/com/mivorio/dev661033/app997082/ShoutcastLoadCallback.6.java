/*
 * Passes metadata results for one item to the activity: a load shows its track info, and an error
 * keeps the returned text only for codes -3 and -1.
 */
package com.mivorio.dev661033.app997082;

final class ShoutcastLoadCallback implements MetadataTask.LoadCallback {
	final Audio554131 activity;
	final AudioItem item;
	ShoutcastLoadCallback(Audio554131 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onError(String bad_html, int bad_html_len) {
		if (bad_html_len == -3 || bad_html_len == -1) {
			activity.lastBadHtml = bad_html;
		}
	}
	@Override
	public final void onLoaded(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}
}
