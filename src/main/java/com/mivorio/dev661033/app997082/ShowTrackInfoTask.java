/*
 * Runnable that replaces dialog 3 with dialog 2 on an Audio554121, showing only the item's title
 * and description with the other fields blank.
 */
package com.mivorio.dev661033.app997082;

final class ShowTrackInfoTask implements Runnable {
	final Audio554121 audio;
	final AudioItem item;

	ShowTrackInfoTask(final Audio554121 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		// Drops the references to the metadata task and pending item before the dialog opens.
		audio.metadataTask = null; audio.pendingItem = null;

		// The track-info view starts scrolled to the top.
		audio.trackInfoScrollY = 0;

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
