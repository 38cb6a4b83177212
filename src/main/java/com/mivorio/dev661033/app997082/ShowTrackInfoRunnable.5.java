/*
 * Resets the activity's track info to the item's title and description with blank artist, album,
 * year and shoutcast fields, then flags it as showing and opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev661033.app997082;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio554131 activity;
	final AudioItem item;
	ShowTrackInfoRunnable(Audio554131 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
