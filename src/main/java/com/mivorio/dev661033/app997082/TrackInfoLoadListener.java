/*
 * Links a metadata lookup for one item to the activity: a result opens its track info, and some
 * failures record the failing URL in lastBadHtml.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoLoadListener implements MetadataTask.LoadCallback {
	final Audio554065 activity;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio554065 activity, AudioItem item) { 
		this.activity = activity; 
		this.item = item; 
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {  
		// Only error codes -3 and -1 keep the URL; other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = url;
		}
	}
}
