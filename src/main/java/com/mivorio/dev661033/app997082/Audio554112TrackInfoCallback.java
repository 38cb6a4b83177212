/*
 * Applies a track-info lookup result for one item to Audio554112: dismisses dialog 3, clears
 * infoTask and pendingItem, sets the fields and opens dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554112TrackInfoCallback implements TrackInfoCallback {
	final Audio554112 audio;
	final AudioItem item;

	Audio554112TrackInfoCallback(Audio554112 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.infoTask = null; audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// Null info blanks artist, album and year; shoutcast is blanked in both cases.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;

		audio.showDialog(2);
	}
}
