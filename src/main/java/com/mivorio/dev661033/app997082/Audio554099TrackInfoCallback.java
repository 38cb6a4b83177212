/*
 * Writes a track-info result for one AudioItem into the Audio554099 instance's info fields, then
 * refreshes its views, sets trackInfoReady and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554099TrackInfoCallback implements TrackInfoCallback {
	
    final com.mivorio.dev661033.app997082.Audio554099 audio;
    final AudioItem item; 

	Audio554099TrackInfoCallback(com.mivorio.dev661033.app997082.Audio554099 audio, AudioItem item) {
	    super();
	    this.audio = audio;
	    this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio554099.resetTrackInfoState(audio);
		audio.infoTitle = item.title;
		// A null trackInfo gives empty artist, album and year; title and description still come
		// from the item.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		}
		else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio554099.refreshTrackInfoViews(audio);
		audio.trackInfoReady = true;
		Audio554099.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
