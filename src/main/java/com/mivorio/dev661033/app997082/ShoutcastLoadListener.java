/*
 * Routes a metadata load back to its Audio554121. Shoutcast metadata is passed to
 * onTrackInfoLoaded with the item, and some error codes record the failing URL.
 */
package com.mivorio.dev661033.app997082;

final class ShoutcastLoadListener implements MetadataTask.LoadCallback {
	final Audio554121 audio;
	final AudioItem item;

	ShoutcastLoadListener(final Audio554121 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final ShoutcastInfo metadata) {
		audio.onTrackInfoLoaded(item, metadata);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		switch (errorCode) {
			// Case -3 falls through into -1.
			case -3:
			// Only codes -3 and -1 keep the URL; other codes are ignored.
			case -1:
			audio.lastBadHtml = url;
		}
	}
}
