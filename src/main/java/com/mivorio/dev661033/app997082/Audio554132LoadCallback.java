/*
 * Relays metadata results for one AudioItem to the outer object: a loaded ShoutcastInfo goes to
 * displayTrackInfo, and certain load errors store the failing URL in lastBadHtml.
 */
package com.mivorio.dev661033.app997082;

final class Audio554132LoadCallback implements MetadataTask.LoadCallback {
	final Audio554132 outer; final AudioItem item;
	Audio554132LoadCallback(Audio554132 audio, AudioItem audioItem) { outer = audio; item = audioItem; }
	@Override
	public final void onLoaded(ShoutcastInfo suggestedInfo) { outer.displayTrackInfo(item, suggestedInfo); }
	@Override
	public final void onError(String url, int errorCode) { 
		// only these error codes record the failing URL
		if (errorCode == -3 || errorCode == -1) 
			outer.lastBadHtml = url;
	}
}
