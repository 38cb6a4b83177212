/*
 * Runnable that shows Audio554135's track info dialog for one item without looked-up tags: it
 * drops dialog 3 and the pending request, keeps only the item's title and description, and shows
 * dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554135ResetTrackInfoRunnable implements Runnable
{
	final Audio554135 outer;
	final AudioItem item;
	
	Audio554135ResetTrackInfoRunnable(Audio554135 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.metadataTask = null; outer.pendingItem = null;
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
