package com.mivorio.dev661033.app997082;

/**
 * Forwards a metadata result to the owner for this item.
 */
final class Audio554117LoadCallback implements com.mivorio.dev661033.app997082.MetadataTask.LoadCallback {
	final Audio554117 owner;
	final AudioItem item;
	
	Audio554117LoadCallback(Audio554117 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastinfo)
	{
		owner.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 keep their URL on the owner; other errors are ignored.
		if(errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = url;
		}
	}
}
