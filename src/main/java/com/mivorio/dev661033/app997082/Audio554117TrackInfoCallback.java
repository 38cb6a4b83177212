/*
 * Takes a track info lookup result for one audio item, clears the owner's pending lookup state,
 * fills the track info fields and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554117TrackInfoCallback implements com.mivorio.dev661033.app997082.TrackInfoCallback {
	final Audio554117 owner;
	final AudioItem item;
	
	Audio554117TrackInfoCallback(Audio554117 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.metadataTask = null; owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from a previous track are not
		// shown.
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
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
}
