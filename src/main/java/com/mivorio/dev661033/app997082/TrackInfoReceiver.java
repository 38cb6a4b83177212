/*
 * Takes a track info lookup result for an item: it closes dialog 3, drops the pending task, copies
 * artist, album and year when a result exists, then opens dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoReceiver implements TrackInfoCallback
{
	TrackInfoReceiver(Audio554095 audioPlayer, AudioItem trackItem)
	{
		owner = audioPlayer;
		item = trackItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.gettingTrackInfo = null;

		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
	
	final Audio554095 owner;
	final AudioItem item;
}
