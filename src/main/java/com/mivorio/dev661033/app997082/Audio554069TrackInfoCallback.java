package com.mivorio.dev661033.app997082;

/**
 * Fills in the track info from the looked-up data and shows the track info dialog.
 */
final class Audio554069TrackInfoCallback implements TrackInfoCallback {
	final Audio554069 activity;
	final AudioItem item;

	Audio554069TrackInfoCallback(Audio554069 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.infoTask = null; activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// A null result blanks the fields so values from a previously shown track do not linger.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here, whatever the lookup returned.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		// The view is reset after the fields are filled here, while Audio554069ResetTrackInfoRunnable resets it
		// before.
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
	
}
