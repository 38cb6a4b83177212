/*
 * Receives MetadataTask results for one AudioItem: on success it shows the Shoutcast info. On
 * error it records the URL only for codes -3 and -1.
 */
package com.mivorio.dev661033.app997082;

final class ShoutcastCallback implements MetadataTask.LoadCallback {

	final Audio554101 activity;
	final AudioItem item;

	ShoutcastCallback(Audio554101 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
		
	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// remember the URL for error codes -3 and -1
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBad7Html = url;
		}
	}
}
