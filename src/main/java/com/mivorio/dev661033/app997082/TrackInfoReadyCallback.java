/*
 * Fills the activity's track info fields when a lookup finishes, taking the title and description
 * from the item and the artist, album and year from the result. It then resets the scroll position
 * and opens dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoReadyCallback implements TrackInfoCallback {

	TrackInfoReadyCallback(final Audio554102 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	private final Audio554102 activity;
	private final AudioItem item;

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
	    // Clearing both references marks the request as finished.
	    activity.trackInfoTask = null; activity.pendingItem = null;
	    activity.trackInfoTitle = this.item.title;
	    // A null result still opens the dialog, with the artist, album and year left blank.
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
