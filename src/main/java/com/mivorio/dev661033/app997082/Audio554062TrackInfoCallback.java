package com.mivorio.dev661033.app997082;

final class Audio554062TrackInfoCallback implements TrackInfoCallback
{
	Audio554062TrackInfoCallback(Audio554062 audio554062, AudioItem item) {
		this.some = audio554062;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		some.removeDialog(3);
		some.runningTask = null; some.pendingItem = null;
		some.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from an earlier track never show
		// for this one.
		if (trackInfo != null)
		{
			some.trackInfoArtist = trackInfo.artist;
			some.trackInfoAlbum = trackInfo.album;
			some.trackInfoYear = trackInfo.year;
		}
		else
		{
			some.trackInfoArtist = "";
			some.trackInfoAlbum = "";
			some.trackInfoYear = "";
		}
		some.trackInfoShoutcast = "";
		some.trackInfoDescription = item.description;
		// The fields must all be set before the dialog is shown.
		some.showingTrackInfo = true;
		some.trackInfoScrollY = 0;
		some.showDialog(2);
	}

	final Audio554062 some;
	final AudioItem item;
}
