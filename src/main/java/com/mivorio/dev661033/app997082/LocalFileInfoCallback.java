package com.mivorio.dev661033.app997082;

final class LocalFileInfoCallback implements TrackInfoCallback {
	
	final Audio554056 audio;
	
	final AudioItem item;
	
	LocalFileInfoCallback(Audio554056 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 opens. A null trackInfo blanks artist, album and
		// year so values from the previous track are not shown.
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
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
	}
}
