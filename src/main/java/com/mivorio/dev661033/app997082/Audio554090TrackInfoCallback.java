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
		audio.finishTrackInfoRequest();
		
		audio.infoName = item.name;
		// A null TrackInfo still shows the dialog, with artist, title and album blank. Name and
		// description always come from the item.
		if (ti != null) {
			audio.infoArtist = ti.artist;
			audio.infoTitle = ti.title;
			audio.infoAlbum = ti.album;
		} else {
			audio.infoArtist = "";
			audio.infoTitle = "";
			audio.infoAlbum = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.updateTrackInfo();
		audio.trackInfoShown = true;
		audio.clearTrackInfoRequest();
		audio.showDialog(2);
	}
}
