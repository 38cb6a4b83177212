package com.mivorio.dev661033.app997082;

/**
 * Forwards a metadata result to the owner for this item.
 */
final class Audio554117LoadCallback implements com.mivorio.dev661033.app997082.MetadataTask.LoadCallback {
	final Audio554117 owner;
	final AudioItem item;
	
	Audio554117LoadCallback(Audio554117 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastinfo)
	{
		owner.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep their message on the owner; other errors are ignored.
		if(i == -3 || i == -1) {
			owner.lastBadHtml = s;
		}
	}
}
