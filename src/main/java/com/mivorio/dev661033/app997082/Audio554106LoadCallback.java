/*
 * Routes the result of one item's metadata lookup back to its Audio554106 screen: success goes to
 * showTrackInfo with the item captured here, and some failures set lastHtml.
 */
package com.mivorio.dev661033.app997082;

final class Audio554106LoadCallback implements MetadataTask.LoadCallback {

    final Audio554106 audio;
    final AudioItem item;

    Audio554106LoadCallback(Audio554106 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onLoaded(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

    @Override
	public final void onError(String url, int errorCode) {
		// Stores the URL only for codes -3 and -1. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastHtml = url;
		}
	}
}
