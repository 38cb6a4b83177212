/*
 * Applies a TrackInfo result for one AudioItem to the outer object's track-info fields and clears
 * trackInfoTask and trackInfoItem. Dialog 3 is removed first and dialog 2 is shown last.
 */
package com.mivorio.dev661033.app997082;

final class Audio554132TrackInfoCallback implements TrackInfoCallback {
	final Audio554132 outer; final AudioItem item;
	Audio554132TrackInfoCallback(Audio554132 audio, AudioItem audioItem) { outer = audio; item = audioItem; }
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null; outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// Null input gives empty strings for artist, album and year, and the Shoutcast field is
		// blanked either way.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
	}		
}
