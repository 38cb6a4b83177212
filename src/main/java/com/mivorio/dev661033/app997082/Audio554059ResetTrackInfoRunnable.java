/*
 * Runnable that closes dialog 3, drops the pending lookup task and item, and reopens dialog 2
 * showing only the item's own title and description, with artist, album, year and Shoutcast text
 * blanked.
 */
package com.mivorio.dev661033.app997082;

final class Audio554059ResetTrackInfoRunnable implements Runnable {
	final Audio554059 outer;
	final AudioItem item;
	
	Audio554059ResetTrackInfoRunnable(Audio554059 audio, AudioItem track) {
		outer = audio;
		item = track;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingInfoTask = null; outer.pendingItem = null;
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
