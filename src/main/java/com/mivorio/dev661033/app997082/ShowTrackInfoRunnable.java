/*
 * Shows track info built from the item alone: it closes dialog 3, drops the pending track info
 * task, fills the owner's fields and opens dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class ShowTrackInfoRunnable implements Runnable
{
	ShowTrackInfoRunnable(Audio554095 audioPlayer, AudioItem trackItem)
	{
		owner = audioPlayer;
		item = trackItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.gettingTrackInfo = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		// These fields are blanked so values from an earlier track are not carried into the
		// dialog.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio554095 owner;
	final AudioItem item;
}
