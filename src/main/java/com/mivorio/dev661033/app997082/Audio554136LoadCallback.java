package com.mivorio.dev661033.app997082;

final class Audio554136LoadCallback implements MetadataTask.LoadCallback {
	final Audio554136 activity;
	final AudioItem item;
	
	Audio554136LoadCallback(Audio554136 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo metadata) {
		activity.onTrackInfoReady(item, metadata);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -1 and -3 keep the failing URL on the activity; any other code is
		// dropped.
		onBadHtml: { if (errorCode != -3) { if (errorCode != -1) { break onBadHtml; } }
			activity.lastBadHtml = url;
		}
	}
}
