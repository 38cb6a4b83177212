/*
 * Handles a finished track-info lookup for one item: removes dialog 3, nulls trackInfoTaskRef and
 * gettingTrackInfo, fills the track-info fields and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554110TrackInfoCallback implements TrackInfoCallback {
	final Audio554110 outer;
	final AudioItem item;

	Audio554110TrackInfoCallback(Audio554110 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.trackInfoTaskRef = null; this.outer.gettingTrackInfo = null;
		this.outer.trackInfoTitle = this.item.title;
		// A null result gives empty artist, album and year; otherwise the three values are copied
		// as given.
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		this.outer.trackInfoScrollY = 0;
		this.outer.showDialog(2);
	}
}
