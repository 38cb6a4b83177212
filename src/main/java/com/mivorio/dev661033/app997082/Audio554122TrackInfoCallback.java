/*
 * Fills the activity's track-info fields from a TrackInfo result, clears its in-flight task and
 * pending item, removes dialog 3 and shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev661033.app997082;

final class Audio554122TrackInfoCallback implements TrackInfoCallback {
	final Audio554122 activity; private final AudioItem item;
	
	Audio554122TrackInfoCallback(Audio554122 activity_, AudioItem item_) {
		activity = activity_; item = item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo response) {
		activity.removeDialog(3);
		activity.infoTask = null; activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null response leaves artist, album and year empty, while the title and description
		// still come from the item.
		if (response != null) {
			activity.trackInfoArtist = response.artist;
			activity.trackInfoAlbum = response.album;
			activity.trackInfoYear = response.year;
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
