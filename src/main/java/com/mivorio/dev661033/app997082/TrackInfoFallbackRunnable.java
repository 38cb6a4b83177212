/*
 * Shows track info built only from the AudioItem's own title and description, with artist, album,
 * year and shoutcast blanked, then opens dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoFallbackRunnable implements Runnable {
	
	final Audio554105 context;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio554105 context, AudioItem item) {
		this.context = context;
		this.item = item;
	}
	
	@Override
	public void run() {
		context.removeDialog(3);

		// Setting both to null records that no lookup is outstanding any more.
		context.trackInfoTask = null; context.pendingTrackInfoItem = null;
		context.trackInfoScrollY = 0;
		context.trackInfoTitle = item.title;
		context.trackInfoArtist = "";
		context.trackInfoAlbum = "";
		context.trackInfoYear = "";
		context.trackInfoShoutcast = "";
		context.trackInfoDescription = item.description;
		context.showingTrackInfo = true;            
		context.showDialog(2);
	}	
}
