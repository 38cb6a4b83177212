/*
 * Takes a TrackInfo lookup result for one item, closes dialog 3, clears runningTask and
 * pendingItem, fills the activity's track info fields and opens dialog 2 with the scroll offset at
 * 0.
 */
package com.mivorio.dev661033.app997082;

final class Audio554062TrackInfoCallback implements TrackInfoCallback
{
	Audio554062TrackInfoCallback(Audio554062 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.runningTask = null; audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast text is emptied whether or not a result arrived.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The fields must all be set before the dialog is shown.
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
	}

	final Audio554062 audio;
	final AudioItem item;
}
