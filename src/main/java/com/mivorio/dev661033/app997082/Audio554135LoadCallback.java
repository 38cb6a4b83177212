package com.mivorio.dev661033.app997082;

/**
 * Bound to one item, so the loaded info is applied to the item that requested it.
 */
final class Audio554135LoadCallback implements MetadataTask.LoadCallback
{
	final Audio554135 outer;
	final AudioItem item;
	
	Audio554135LoadCallback(Audio554135 audio, AudioItem audioItem)
	{
		this.outer = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo info)
	{
		outer.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int errorCode)
	{
		// The URL is kept only for codes -3 and -1. Other errors are ignored.
		if ((errorCode == -3) || (errorCode == -1))
			this.outer.lastBadHtml = url;
	}
}
