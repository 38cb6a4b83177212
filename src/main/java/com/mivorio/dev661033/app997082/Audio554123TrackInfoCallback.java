/*
 * Receives fetched track metadata for one AudioItem, copies it into the activity's track-info
 * fields and opens dialog 2. When info is null, artist, album and year are blanked.
 */
package com.mivorio.dev661033.app997082;

final class Audio554123TrackInfoCallback implements TrackInfoCallback {
	final Audio554123 activity;
	final AudioItem item;
	
	Audio554123TrackInfoCallback(Audio554123 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		// Fields are filled before showDialog, so onPrepareDialog shows this item.
		activity.metadataTask = null; activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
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
