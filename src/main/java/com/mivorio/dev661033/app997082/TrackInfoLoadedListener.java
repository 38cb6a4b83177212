/*
 * Receives the downloaded track info and shows it in the activity's track info dialog. The title
 * and description come from the item, and the artist, album and year come from the download.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Audio554065 activity;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio554065 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3: waiting for the track info download
		activity.removeDialog(3);
		
		// Clearing these marks the download as finished, so the activity no longer treats the item
		// as pending.
		activity.metadataTask = null; activity.pendingItem = null;
		
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.showingTrackInfo = true;
		// Resets the scroll position so the new dialog opens at the top.
		activity.trackInfoScrollY = 0;
		
		// dialog 2: track info
		activity.showDialog(2);  
	}
}
