/*
 * Fills the Audio554092 detail fields from one item and an optional TrackInfo, then shows dialog 2
 * in place of dialog 3.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	Audio554092 audio;
	AudioItem item;

	TrackInfoLoadedCallback(final Audio554092 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio554092.clearTrackState(audio);
		audio.detailTitle = item.title;
		// A null trackInfo blanks artist, album and year rather than keeping values from an
		// earlier track.
		if (trackInfo != null) {
			audio.detailArtist = trackInfo.artist;
			audio.detailAlbum = trackInfo.album;
			audio.detailYear = trackInfo.year;
		} else {
			audio.detailArtist = "";
			audio.detailAlbum = "";
			audio.detailYear = "";
		}
		audio.detailNotes = "";
		audio.detailDescription = item.description;
		Audio554092.updateViews(audio);
		audio.detailsReady = true;
		// Here playback state is cleared only after the fields are filled and detailsReady is set,
		// the reverse of ShowTrackRunnable's order.
		Audio554092.clearPlaybackState(audio);
		audio.showDialog(2);
	}
}
