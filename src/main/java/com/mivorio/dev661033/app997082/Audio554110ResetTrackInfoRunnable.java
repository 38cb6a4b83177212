/*
 * Shows dialog 2 for an item without looked-up data: removes dialog 3, drops the pending task
 * references, fills title and description from the item and blanks the rest.
 */
package com.mivorio.dev661033.app997082;

final class Audio554110ResetTrackInfoRunnable implements Runnable {
	final Audio554110 outer;
	final AudioItem item;

	Audio554110ResetTrackInfoRunnable(Audio554110 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.trackInfoTaskRef = null; this.outer.gettingTrackInfo = null;
		// Scroll resets to 0 before dialog 2 shows.
		this.outer.trackInfoScrollY = 0;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
