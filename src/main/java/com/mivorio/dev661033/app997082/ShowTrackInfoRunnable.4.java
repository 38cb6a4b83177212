/*
 * Shows the track info dialog using only the item's own title and description. It first removes
 * dialog 3 and releases the wake lock, and blanks the artist, album, year and Shoutcast fields so
 * values from an earlier track are not shown.
 */
package com.mivorio.dev661033.app997082;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio554129 owner;
	/**
	 * Needed to display the dialog
	 */
	final AudioItem item;

	ShowTrackInfoRunnable(Audio554129 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	public final void run() {
		owner.removeDialog(3);
		owner.releaseWakeLock();
		owner.updateVolumeControlStream();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoIntentListener();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
