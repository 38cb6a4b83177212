/*
 * Copies a track-info lookup result for one item into Audio554109's fields, clears the pending
 * task and item, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554109TrackInfoCallback implements TrackInfoCallback {
	final Audio554109 audio;
	final AudioItem item;
	
	Audio554109TrackInfoCallback (Audio554109 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null; audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// With no result, artist, album and year become empty strings; shoutcast text is blanked
		// either way.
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
