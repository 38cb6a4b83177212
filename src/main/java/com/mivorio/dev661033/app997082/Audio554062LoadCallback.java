package com.mivorio.dev661033.app997082;

final class Audio554062LoadCallback implements MetadataTask.LoadCallback
{
	Audio554062LoadCallback( final Audio554062 audio,
			final AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded( final ShoutcastInfo shoutcastinfo )
	{
		// Hands the loaded info back together with the item this request was made for.
		audio.onTrackInfoLoaded(item, shoutcastinfo);
	}

	@Override
	public final void onError( final String url, final int errorCode )
	{
		// Only error codes -3 and -1 keep the URL in lastHtml. Other errors are dropped.
		if ( errorCode == -3 || errorCode == -1 )
			audio.lastHtml = url;
	}

	final Audio554062 audio;
	final AudioItem item;
}
