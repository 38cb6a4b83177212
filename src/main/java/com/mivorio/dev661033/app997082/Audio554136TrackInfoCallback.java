/*
 * Copies a TrackInfo result for one AudioItem into Audio554136's track info fields and swaps
 * dialog 3 for dialog 2. Title and description always come from the item, and the Shoutcast text
 * is always cleared.
 */
package com.mivorio.dev661033.app997082;

final class Audio554136TrackInfoCallback implements TrackInfoCallback {
	final Audio554136 activity;
	final AudioItem item;
	
	Audio554136TrackInfoCallback(Audio554136 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null; activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty rather than
		// null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
}
