/*
 * Fills the activity's track-info fields for one item, taking artist, album and year from the
 * TrackInfo or blanking them when it is null. Unlike ShowTrackInfoRunnable, prepareTrackInfoDialog
 * runs only after the fields are set and the views refreshed.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoDialogCallback implements TrackInfoCallback {

	final Audio554101 activity;
	final AudioItem item;

	TrackInfoDialogCallback(Audio554101 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
			
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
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
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
