package com.mivorio.dev661033.app997082;

/**
 * Bound to one item; on success the suggested info is shown for that item.
 */
final class Audio554132LoadCallback implements MetadataTask.LoadCallback {
	final Audio554132 outer; final AudioItem item;
	Audio554132LoadCallback(Audio554132 a, AudioItem i) { outer = a; item = i; }
	@Override
	public final void onLoaded(ShoutcastInfo suggestedInfo) { outer.displayTrackInfo(item, suggestedInfo); }
	@Override
	public final void onError(String s, int i) { 
		// only these result codes carry a response text worth keeping
		if (i == -3 || i == -1) 
			outer.lastBadHtml = s;
	}
}
