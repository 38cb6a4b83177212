package com.mivorio.dev661033.app997082;

final class LocalFileInfoCallback implements TrackInfoCallback {
	
	final Audio554056 audio;
	
	final AudioItem item;
	
	LocalFileInfoCallback(Audio554056 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 opens. A null trackInfo blanks artist, album and
		// genre so values from the previous track are not shown.
		audio.removeDialog(3);
		audio.stopTrackInfoRequest();
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoPath = item.path;
		audio.formatTrackInfo();
		audio.infoUpdated = true;
		audio.resetTrackInfoDialog();
		audio.showDialog(2);
	}
}
