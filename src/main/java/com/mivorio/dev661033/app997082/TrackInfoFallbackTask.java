/*
 * Removes dialog 3, drops the activity's pending request and shows dialog 2 with only the item's
 * own title and description. The artist, album, year and stream fields are cleared, matching the
 * callback's result for a null response.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoFallbackTask implements Runnable {
	final Audio554122 activity; private final AudioItem item;
	
	TrackInfoFallbackTask(Audio554122 activity_, AudioItem item) {
		activity = activity_; this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null; activity.pendingItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
