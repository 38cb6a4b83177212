package com.mivorio.dev661033.app997082;

final class TrackLoadListener
implements MetadataTask.LoadCallback {

	/* Fields */
	final Audio554128 owner;
	final AudioItem item;

	/* Constructors */
	TrackLoadListener(Audio554128 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onLoaded(ShoutcastInfo result) {
		owner.onTrackInfoReady(item, result);
	}

	@Override
	public void onError(String url, int errorCode) {
		/* Only error codes -3 and -1 record the URL */
		switch (errorCode) {
		// Only codes -3 and -1 store the URL in lastBadHtml. All other codes are ignored.
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		}
	}

}
