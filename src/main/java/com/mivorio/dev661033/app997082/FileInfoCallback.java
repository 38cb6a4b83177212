package com.mivorio.dev661033.app997082;

/**
 * Audio554121's tag callback. Fills the track info fields from loaded tag data. A null trackInfo
 * leaves artist, album and year blank.
 */
final class FileInfoCallback implements TrackInfoCallback {
	final Audio554121 audio;
	final AudioItem item;

	FileInfoCallback(final Audio554121 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);

		audio.metadataTask = null; audio.pendingItem = null;

		audio.trackInfoTitle = item.title;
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

		audio.showingTrackInfo = true;

		// Runs after the fields are set, whereas ShowTrackInfoTask resets the scroll before.
		audio.trackInfoScrollY = 0;

		audio.showDialog(2);
	}
}
