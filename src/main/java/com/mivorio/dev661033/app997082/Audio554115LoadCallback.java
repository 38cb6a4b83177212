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
	
	@Override public final void onLoaded(ShoutcastInfo playing)
	{
		activity.onShoutcastInfoLoaded(item, playing);
	}
	
	@Override public final void onError(String error, int details)
	{
		// Only error codes -3 and -1 keep the error text; other codes are dropped.
		if(details == -3 || details == -1)
		{
			activity.lastBadHtml = error;
		}
	}
}
