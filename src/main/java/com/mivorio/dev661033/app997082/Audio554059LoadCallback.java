package com.mivorio.dev661033.app997082;

final class Audio554059LoadCallback implements MetadataTask.LoadCallback {
	final Audio554059 outer;
	final AudioItem item;
	
	Audio554059LoadCallback(Audio554059 audio, AudioItem track) {
		outer = audio;
		item = track;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only errors -3 and -1 record the URL in lastBadHtml; all other errors are ignored.
		if(errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = url;
		}
	}
	
}
