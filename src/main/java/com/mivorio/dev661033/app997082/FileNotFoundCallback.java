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
		// This shows the same info dialog as a successful lookup, with only the title and path
		// filled in.
		audio.removeDialog(3);
		audio.stopTrackInfoRequest();
		audio.resetTrackInfoDialog();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoPath = item.path;
		audio.formatTrackInfo();
		audio.infoUpdated = true;
		audio.showDialog(2);
	}
}
