/*
 * Resets the track-info fields from the item alone, blanks the looked-up fields, and shows dialog
 * 2 after removing dialog 3.
 */
package com.mivorio.dev661033.app997082;

final class Audio554109ResetTrackInfoRunnable implements Runnable {
	final Audio554109 audio;
	final AudioItem item;
	
	Audio554109ResetTrackInfoRunnable(Audio554109 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Drops the references to the pending task and its item.
		audio.trackInfoTask = null; audio.trackInfoItem = null;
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
