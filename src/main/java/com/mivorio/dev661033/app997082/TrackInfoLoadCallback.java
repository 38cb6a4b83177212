package com.mivorio.dev661033.app997082;

final class TrackInfoLoadCallback implements MetadataTask.LoadCallback {
	
	final Audio554056 audio;

	final AudioItem item;

	TrackInfoLoadCallback(Audio554056 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL on audio; every other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = url;
			return;
		default:
			return;
		}
	}
}
