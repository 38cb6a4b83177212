/*
 * Shows track-info dialog 2 for an item using only its title and description, leaving artist,
 * album, year and Shoutcast text empty. Before that it removes dialog 3, clears the pending task
 * and item, and resets the scroll position to 0.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoPlaceholderRunnable implements Runnable {

	final Audio554113 activity;
	final AudioItem item;

	TrackInfoPlaceholderRunnable(final Audio554113 screen, final AudioItem trackItem) {
		activity = screen;
		item = trackItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null; activity.pendingItem = null;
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
