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
	public final void onError(String str, int id) {
		// Only ids -3 and -1 record the message on audio; every other id is ignored.
		switch (id) {
		case -3:
		case -1:
			audio.lastBadHtml = str;
			return;
		default:
			return;
		}
	}
}
