package com.mivorio.dev661033.app997082;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio554123 activity;
	final AudioItem item;
	
	TrackInfoReadyCallback(Audio554123 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		// Fields are filled before refreshTrackInfoViews, so the views show this item.
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// With no info, artist, album and year become empty strings. Title and description always
		// come from item.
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
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
