/*
 * Handles a finished track-info load: closes dialog 3, hides progress, fills the fields from the
 * item and result, refreshes the views, resets state, then shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio554121 audio;
	final AudioItem item;

	TrackInfoLoadCallback(final Audio554121 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		audio.removeDialog(3);

		Audio554121.hideTrackInfoProgress(audio);

		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio554121.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;

		Audio554121.resetTrackInfoState(audio);

		audio.showDialog(2);
	}
}
