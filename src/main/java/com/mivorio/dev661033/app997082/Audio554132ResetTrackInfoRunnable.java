/*
 * Runnable that clears Audio554132's pending track-info task and item, then fills its track-info
 * fields from one AudioItem alone before showing dialog 2.
 */
package com.mivorio.dev661033.app997082;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are blank.
 */
final class Audio554132ResetTrackInfoRunnable implements Runnable {
	final Audio554132 outer; final AudioItem item;
	Audio554132ResetTrackInfoRunnable(Audio554132 audio, AudioItem audioItem) { outer = audio; item = audioItem; }
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null; outer.trackInfoItem = null;
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The flag is set before showDialog(2), so it is already true when the dialog is shown.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
