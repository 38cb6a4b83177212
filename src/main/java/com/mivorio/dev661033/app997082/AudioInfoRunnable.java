/*
 * Runnable that removes dialog 3 and clears the activity's metadata task and pending item. It
 * resets the track-info scroll and fields to the item's title and description, with empty artist,
 * album, year and shoutcast text, then shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class AudioInfoRunnable implements Runnable {
	final Audio554125 activity;
	final AudioItem item;
	
	AudioInfoRunnable(Audio554125 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		// Now actually show the new track info
		activity.metadataTask = null; activity.pendingItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";			
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// Show the track info panel  
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
