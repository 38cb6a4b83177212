/*
 * Runnable that closes dialog 3, clears infoTask and trackInfoItem, resets the scroll offset to 0,
 * blanks artist, album, year and Shoutcast fields, and opens dialog 2.
 */
package com.mivorio.dev661033.app997082;

/**
 * Shows the track info dialog with only the audio item's own title and description.
 */
final class Audio554069ResetTrackInfoRunnable implements Runnable {
	final Audio554069 activity;
	final AudioItem item;

	Audio554069ResetTrackInfoRunnable(Audio554069 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null; activity.trackInfoItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// showingTrackInfo is set just before showDialog(2), so the flag is already true when the
		// dialog opens.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
