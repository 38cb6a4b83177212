/*
 * Hands a finished Shoutcast info load back to the owning player for the given item; on failure,
 * the returned HTML may be kept on the owner.
 */
package com.mivorio.dev661033.app997082;

final class ShoutcastLoadListener implements ShoutcastInfoLoader.LoadListener
{
	ShoutcastLoadListener(Audio554095 audioPlayer, AudioItem newShoutcast)
	{
		owner = audioPlayer;
		item = newShoutcast;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo)
	{
		owner.onShoutcastInfoLoaded(item, shoutcastInfo);
	}
	
	@Override
	public final void onLoadError(String lastHtml, int result)
	{
		// Keep the returned HTML for result codes -3 and -1
		if (result == -3 || result == -1)
		{
			// Other result codes leave the owner's earlier lastBadHtml unchanged.
			owner.lastBadHtml = lastHtml;
		}
	}

	final Audio554095 owner;
	final AudioItem item;
}
