/*
 * Shows track info for one item using only its title and description. It blanks artist, album,
 * year and Shoutcast text, refreshes the views, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev661033.app997082;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio554101 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio554101 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
		
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
