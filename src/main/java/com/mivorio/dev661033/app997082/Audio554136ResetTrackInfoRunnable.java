/*
 * Runnable that fills Audio554136's track info fields from one item alone, with empty artist,
 * album, year and Shoutcast text, after dropping dialog 3 and the pending request. It resets the
 * scroll offset to 0 and then shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554136ResetTrackInfoRunnable implements Runnable {
	final Audio554136 activity;
	final AudioItem item;
	
	Audio554136ResetTrackInfoRunnable(Audio554136 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null; activity.trackInfoItem = null;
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
