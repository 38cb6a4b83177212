package com.mivorio.dev661033.app997082;

final class Audio554062LoadCallback implements MetadataTask.LoadCallback
{
	Audio554062LoadCallback( final Audio554062 audio554062,
			final AudioItem audioitem )
	{
		some = audio554062;
		val$item = audioitem;
	}

	@Override
	public final void onLoaded( final ShoutcastInfo shoutcastinfo )
	{
		// Hands the loaded info back together with the item this request was made for.
		some.onTrackInfoLoaded(val$item, shoutcastinfo);
	}

	@Override
	public final void onError( final String s, final int i )
	{
		// Only error codes -3 and -1 keep the text in lastHtml. Other errors are dropped.
		if ( i == -3 || i == -1 )
			some.lastHtml = s;
	}

	final Audio554062 some;
	final AudioItem val$item;
}
