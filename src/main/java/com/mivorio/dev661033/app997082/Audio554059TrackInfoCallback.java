/*
 * Handles a TrackInfo lookup result for one item: it closes dialog 3, clears the pending task and
 * item, fills the outer track info fields and opens dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554059TrackInfoCallback implements TrackInfoCallback {
	final Audio554059 outer;
	final AudioItem item;
	
	Audio554059TrackInfoCallback(Audio554059 audio, AudioItem track) {
		outer = audio;
		item = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.pendingInfoTask = null; outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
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
