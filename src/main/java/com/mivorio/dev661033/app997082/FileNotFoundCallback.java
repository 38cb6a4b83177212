package com.mivorio.dev661033.app997082;

final class FileNotFoundCallback implements Runnable {
	
	final Audio554056 audio;

	final AudioItem item;

	FileNotFoundCallback(Audio554056 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This shows the same info dialog as a successful lookup, with only the title and description
		// filled in.
		audio.removeDialog(3);
		audio.metadataTask = null; audio.pendingItem = null;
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
