/*
 * Hands a completed lookup to showTrackInfo. On error it keeps the returned HTML in lastBadHtml
 * only for status codes -3 and -1, and ignores all other codes.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoLoadCallback implements MetadataTask.LoadCallback  {
	
	final Audio554105 context;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio554105 context, AudioItem item)  {
		this.context = context;
		this.item = item;
	}	

	@Override
	public void onError(String html, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			context.lastBadHtml = html;
		}
	}

	@Override
	public void onLoaded(ShoutcastInfo shoutcastInfo) {
		context.showTrackInfo(item, shoutcastInfo);
	}
}
