package com.mivorio.dev661033.app997082;

/** Receives the result of the metadata lookup for an audio item. */
final class Audio554090LoadCallback implements MetadataTask.LoadCallback {
	final Audio554090 audio;
	final AudioItem item;
	
	Audio554090LoadCallback(Audio554090 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onLoaded(ShoutcastInfo metadata) {
		audio.onTrackInfoResult(item, metadata);
	}

	@Override
	public void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the failing url. All other error codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = url;
		}
	}
}
