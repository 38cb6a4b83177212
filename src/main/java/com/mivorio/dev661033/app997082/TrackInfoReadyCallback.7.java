/*
 * Callback that removes dialog 3 and fills the activity's track-info fields from the item's title
 * and description plus the received artist, album and year. A null TrackInfo leaves these three
 * blank; it then refreshes the views, prepares the panel and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio554138 activity;
	final AudioItem item;

	TrackInfoReadyCallback(Audio554138 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackData) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (trackData != null) {
			activity.trackInfoArtist = trackData.artist;
			activity.trackInfoAlbum = trackData.album;
			activity.trackInfoYear = trackData.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoPanel();
		activity.showDialog(2);
	}

}
