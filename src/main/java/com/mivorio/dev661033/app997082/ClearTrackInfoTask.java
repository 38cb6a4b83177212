/*
 * Shows an item's track info with no lookup result: it closes the waiting dialog, drops the
 * pending lookup, fills the fields from the item's title and description with the rest blank, then
 * opens the track-info dialog.
 */
package com.mivorio.dev661033.app997082;

final class ClearTrackInfoTask implements Runnable {
	final Audio554065 activity;
	final AudioItem item;
	
	ClearTrackInfoTask(Audio554065 activity, AudioItem item) { 
		this.activity = activity;
		this.item = item; 
	}
	
	@Override
	public final void run() {
		// dialog 3: waiting for the track info download
		activity.removeDialog(3);
		
		activity.metadataTask = null; activity.pendingItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.showingTrackInfo = true;
		// dialog 2: track info
		activity.showDialog(2); 
	}
}
