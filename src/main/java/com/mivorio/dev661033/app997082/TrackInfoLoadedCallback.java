/*
 * Applies a finished track-info lookup to Audio554052. It closes dialog 3, fills title and
 * description from the item and artist, album and year from the result, then opens dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio554052 audio;
     final AudioItem item;

    TrackInfoLoadedCallback(Audio554052 audio, AudioItem item) {
       	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    		audio.removeDialog(3);

    		// Clearing both fields marks the lookup as done.
    		audio.metadataTask = null; audio.pendingItem = null;
     		
    		audio.trackInfoTitle = item.title;
     		if (trackInfo != null) {
     			audio.trackInfoArtist = trackInfo.artist;
     			audio.trackInfoAlbum = trackInfo.album;
     			audio.trackInfoYear = trackInfo.year;
     		} else {
     			audio.trackInfoArtist = "";
     			audio.trackInfoAlbum = "";
     			audio.trackInfoYear = "";
     		}
     		audio.trackInfoShoutcast = "";
	    	audio.trackInfoDescription = item.description;

    		audio.showingTrackInfo = true;
	    	// Scroll resets to the top so the new info is not shown scrolled from a previous view.
	    	audio.trackInfoScrollY = 0;
	    	audio.showDialog(2);
	}
}
