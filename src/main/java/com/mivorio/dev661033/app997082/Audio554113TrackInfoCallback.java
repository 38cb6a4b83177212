/*
 * Fills the activity's track-info fields from a lookup result, removes dialog 3 and shows dialog
 * 2. With a TrackInfo it copies artist, album and year, and with null those become empty strings.
 * Clearing pendingTask and pendingItem marks the lookup as finished.
 */
package com.mivorio.dev661033.app997082;

final class Audio554113TrackInfoCallback implements TrackInfoCallback {

	final Audio554113 activity;
	final AudioItem item;

	Audio554113TrackInfoCallback(final Audio554113 activity1, final AudioItem item1) {
		activity = activity1;
		item = item1;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		activity.removeDialog(3);
		activity.pendingTask = null; activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		}
		else {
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
