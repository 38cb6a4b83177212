/*
 * Removes dialog 3, drops the pending metadata task and item, and fills the shared track info
 * fields on the Audio554090 instance with the item's title and description and blank artist, year,
 * album and shoutcast before showing dialog 2.
 */
package com.mivorio.dev661033.app997082;

/**
	* Shows the track info dialog without any track metadata.
	*/
final class Audio554090ResetTrackInfoRunnable implements Runnable {
	final Audio554090 audio;
	final AudioItem item;
	
	Audio554090ResetTrackInfoRunnable(Audio554090 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.metadataTask = null; audio.pendingItem = null;
		audio.trackInfoScrollY = 0;
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoYear = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
