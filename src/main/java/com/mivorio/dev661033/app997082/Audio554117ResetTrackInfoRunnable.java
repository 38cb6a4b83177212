/*
 * Runnable that drops the owner's pending metadata lookup and reopens dialog 2 showing only one
 * item's title and description.
 */
package com.mivorio.dev661033.app997082;

final class Audio554117ResetTrackInfoRunnable implements Runnable {
	final Audio554117 owner;
	final AudioItem item;
	
	Audio554117ResetTrackInfoRunnable(Audio554117 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Both references are cleared together, so the owner no longer records a pending lookup.
		owner.metadataTask = null; owner.pendingItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
