package com.mivorio.dev661033.app997082;

final class Audio554110LoadCallback implements MetadataTask.LoadCallback {
	final Audio554110 outer;
	final AudioItem item;

	Audio554110LoadCallback(Audio554110 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		this.outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// For codes -3 and -1 the URL is kept in lastBadHtml; any other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.outer.lastBadHtml = url;
			return;
		}

	}
}
