/*
 * Opens the track-info dialog for an item without fetched metadata. It resets and prepares the
 * dialog, fills in only the title and description, blanks the other fields and refreshes the views
 * before dialog 2 opens.
 */
package com.mivorio.dev661033.app997082;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio554123 activity;
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Audio554123 activity, AudioItem item) {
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
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
