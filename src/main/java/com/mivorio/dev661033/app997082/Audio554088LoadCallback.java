package com.mivorio.dev661033.app997082;

// Inner class implementing LoadCallback interface
final class Audio554088LoadCallback implements MetadataTask.LoadCallback
{
	@Override
	public final void onLoaded(ShoutcastInfo info) {
		Audio554088.showTrackInfo(outer, item, info);
	}

	final AudioItem item;
	final Audio554088 outer;

	Audio554088LoadCallback(Audio554088 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the url; other error codes are dropped.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = url;
		}
	}
	
}
