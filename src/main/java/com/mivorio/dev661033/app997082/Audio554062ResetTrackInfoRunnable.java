package com.mivorio.dev661033.app997082;

final class Audio554062ResetTrackInfoRunnable implements Runnable
{
	Audio554062ResetTrackInfoRunnable( final Audio554062 audio554062,
			final AudioItem audioitem )
	{
		some = audio554062;
		val$audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback that shows the dialog with only the item's title and description. Every other
		// field is cleared so stale values do not appear.
		some.removeDialog(3);
		some.runningTask = null; some.pendingItem = null;
		some.trackInfoScrollY = 0;
		some.trackInfoTitle = val$audioItem.title;
		some.trackInfoArtist = "";
		some.trackInfoAlbum = "";
		some.trackInfoYear = "";
		some.trackInfoShoutcast = "";
		some.trackInfoDescription = val$audioItem.description;
		some.showingTrackInfo = true;
		some.showDialog(2);
	}

	final Audio554062 some;
	final AudioItem val$audioItem;
}
