/*
 * Shows track-info dialog 2 for one item with only its title and description, after removing
 * progress dialog 3 and clearing the pending task and item.
 */
package com.mivorio.dev661033.app997082;

final class Audio554106ResetTrackInfoRunnable implements Runnable {
	final Audio554106 audio;
	final AudioItem item;

	Audio554106ResetTrackInfoRunnable(Audio554106 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as the null-info branch of Audio554106TrackInfoCallback. Here visibility is updated before
		// showingTrackInfo is set.
		audio.removeDialog(3);
		audio.pendingTask = null; audio.pendingItem = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// This is set before showDialog(2) is called, so it is already true while the dialog is
		// being shown.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
