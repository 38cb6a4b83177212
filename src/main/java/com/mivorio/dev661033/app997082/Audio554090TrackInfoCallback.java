package com.mivorio.dev661033.app997082;

/**
	* Shows the track info dialog once the track info is available.
	*/
final class Audio554090TrackInfoCallback implements TrackInfoCallback {
	final Audio554090 audio;
	final AudioItem item;
	
	Audio554090TrackInfoCallback(Audio554090 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo ti) {
		audio.removeDialog(3);
		audio.metadataTask = null; audio.pendingItem = null;
		
		audio.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, year and album blank. Title and
		// description always come from the item.
		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoYear = ti.year;
			audio.trackInfoAlbum = ti.album;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoYear = "";
			audio.trackInfoAlbum = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
	}
}
