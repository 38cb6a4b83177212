/*
 * Receives a TrackInfo result, removes dialog 3, clears the activity's pending metadata request,
 * fills its track-info fields and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class AudioInfoCallback implements TrackInfoCallback {
	final Audio554125 activity;
	final AudioItem item;
	
	AudioInfoCallback(Audio554125 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		
		// Now actually show the new track info
		activity.metadataTask = null; activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// Title and description always come from the item; without a TrackInfo, artist, album and
		// year become empty strings.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";			
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		

		// Show the track info panel  
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
}
