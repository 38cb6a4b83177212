/*
 * Routes a metadata load for one item back to Audio554109: success goes to onTrackInfoLoaded with
 * that item, and some errors set lastBadHtml.
 */
package com.mivorio.dev661033.app997082;

final class Audio554109LoadCallback implements MetadataTask.LoadCallback {
	final Audio554109 audio;
	final AudioItem item;
	
	Audio554109LoadCallback (Audio554109 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		audio.onTrackInfoLoaded(item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
    	// Only codes -3 and -1 keep the URL. Other errors are ignored.
    	if (errorCode == -3 || errorCode == -1) {
    		audio.lastBadHtml = url;
    	}
	}
	
}
