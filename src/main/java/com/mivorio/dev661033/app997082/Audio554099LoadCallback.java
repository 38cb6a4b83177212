/*
 * Receives the outcome of a metadata load for one AudioItem: success hands the result to
 * showTrackInfo along with the stored audio and item, while some failures record the URL on audio.
 */
package com.mivorio.dev661033.app997082;

final class Audio554099LoadCallback implements MetadataTask.LoadCallback {
	
    final com.mivorio.dev661033.app997082.Audio554099 audio;
    final AudioItem item; 

    Audio554099LoadCallback(com.mivorio.dev661033.app997082.Audio554099 audio, AudioItem item) {
    	super();
    	this.audio = audio;
    	this.item = item;
    }

	@Override
	public void onLoaded(ShoutcastInfo result) {
		Audio554099.showTrackInfo(audio, item, result);
	}

	@Override
	public void onError(String url, int errorCode) {
		// Only error codes -3 and -1 are recorded in lastBadHtml; every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				// Each matching error overwrites this field, so it keeps only the latest such URL.
				audio.lastBadHtml = url;
				break;
		}
	}

}
