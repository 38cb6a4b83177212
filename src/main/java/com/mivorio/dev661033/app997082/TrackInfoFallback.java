/*
 * A Runnable that fills the track-info fields from the AudioItem alone. It removes dialog 3,
 * clears the pending metadata task, item and scroll position, and keeps only the title and
 * description. The other tags are blanked before dialog 2 is shown.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoFallback implements Runnable {
    final Audio554052 audio;
     final AudioItem item;

    TrackInfoFallback(Audio554052 audio, AudioItem item) {
       	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void run() {
    		audio.removeDialog(3);
    		
    		audio.metadataTask = null; audio.pendingItem = null;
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
