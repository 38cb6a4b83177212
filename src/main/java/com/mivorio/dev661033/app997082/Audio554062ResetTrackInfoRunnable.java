/*
 * Runnable that closes dialog 3, clears runningTask and pendingItem, and opens dialog 2 with only
 * the item's title and description; artist, album, year and Shoutcast fields are set to empty
 * strings.
 */
package com.mivorio.dev661033.app997082;

final class Audio554062ResetTrackInfoRunnable implements Runnable
{
	Audio554062ResetTrackInfoRunnable( final Audio554062 audio,
			final AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.runningTask = null; audio.pendingItem = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio554062 audio;
	final AudioItem item;
}
