package com.mivorio.dev661033.app997082;

final class TrackLoadListener
implements MetadataTask.LoadListener {

	/* Fields */
	final Audio554128 owner;
	final AudioItem item;

	/* Constructors */
	TrackLoadListener(Audio554128 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onLoaded(LoadResult result) {
		owner.updateTrackWithMetadata(item, result);
	}

	@Override
	public void onError(String urlString, int errorCode) {
		/* Only error codes -3 and -1 record the URL */
		switch (errorCode) {
		// Only codes -3 and -1 store the URL in lastBad7Html. All other codes are ignored.
		case -3:
		case -1:
			owner.lastBad7Html = urlString;
			break;
		}
	}

}
