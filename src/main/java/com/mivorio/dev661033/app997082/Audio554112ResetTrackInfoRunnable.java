/*
 * Fills Audio554112's track-info fields from the item alone, with artist, album, year and
 * shoutcast text blank, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554112ResetTrackInfoRunnable implements Runnable {
	final Audio554112 audio;
	final AudioItem item;
	Audio554112ResetTrackInfoRunnable(Audio554112 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Drops the references to the pending task and item.
		audio.infoTask = null; audio.pendingItem = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
