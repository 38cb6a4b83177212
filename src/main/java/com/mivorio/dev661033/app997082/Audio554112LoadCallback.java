package com.mivorio.dev661033.app997082;

import com.mivorio.dev661033.app997082.MetadataTask.LoadCallback;

final class Audio554112LoadCallback implements LoadCallback {
	final Audio554112 audio;
	final AudioItem item;
	Audio554112LoadCallback(Audio554112 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the URL in lastBadHtml; any other error is
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = url;
		}
	}
}
