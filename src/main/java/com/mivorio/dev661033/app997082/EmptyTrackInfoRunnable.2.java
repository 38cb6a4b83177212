/*
 * Shows the track info dialog without fetched metadata. It closes dialog 3 and ends the pending
 * request, then fills the title and description from the item, blanks the other fields and opens
 * dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class EmptyTrackInfoRunnable implements Runnable {

	EmptyTrackInfoRunnable(final Audio554102 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	private final Audio554102 activity;
	private final AudioItem item;

	@Override
	public void run() {
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.applyReplacementsFromPlaylist();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
