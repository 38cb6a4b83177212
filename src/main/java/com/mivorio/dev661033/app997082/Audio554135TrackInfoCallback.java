/*
 * Copies a TrackInfo result for one AudioItem into Audio554135's track info fields, then swaps
 * dialog 3 for dialog 2. Title and description always come from the item, and the Shoutcast text
 * is always cleared.
 */
package com.mivorio.dev661033.app997082;

final class Audio554135TrackInfoCallback implements TrackInfoCallback
{
	final Audio554135 outer;
	final AudioItem item;
	
	Audio554135TrackInfoCallback(Audio554135 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.metadataTask = null; outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
	}
}
