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
	public final void onError(String html, int code) {
		// For codes -3 and -1 the html is kept in lastBadHtml; any other code is ignored.
		if (code == -3 || code == -1) {
			this.outer.lastBadHtml = html;
			return;
		}

	}
}
