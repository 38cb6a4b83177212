package com.mivorio.dev661033.app997082;

/**
 * Same steps as TrackInfoCallback but without track info.
 */
final class ShowTrackRunnable implements Runnable {
	Audio554092 audio;
	AudioItem item;

	ShowTrackRunnable(final Audio554092 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio554092.clearTrackState(audio);
		// Playback state is cleared here before the fields are filled. Artist, album and year are
		// always blank.
		Audio554092.clearPlaybackState(audio);
		audio.detailTitle = item.title;
		audio.detailArtist = "";
		audio.detailAlbum = "";
		audio.detailYear = "";
		audio.detailNotes = "";
		audio.detailDescription = item.description;
		Audio554092.updateViews(audio);
		audio.detailsReady = true;
		audio.showDialog(2);
	}
}
