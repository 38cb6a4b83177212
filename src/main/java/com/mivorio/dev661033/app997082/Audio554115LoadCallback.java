/*
 * Routes the outcome of a metadata load for one captured audio item back to the activity that
 * started it.
 */
package com.mivorio.dev661033.app997082;

final class Audio554115LoadCallback implements MetadataTask.LoadCallback {
	
	final Audio554115 activity;
	final AudioItem item;
	
	Audio554115LoadCallback(Audio554115 audio, AudioItem item)
	{
		super();
		this.activity = audio;
		this.item = item;
	}
	
	@Override public final void onLoaded(ShoutcastInfo info)
	{
		activity.onShoutcastInfoLoaded(item, info);
	}
	
	@Override public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 keep the URL; other codes are dropped.
		if(errorCode == -3 || errorCode == -1)
		{
			// The latest qualifying URL overwrites any earlier value in lastBadHtml.
			activity.lastBadHtml = url;
		}
	}
}
