/*
 * Carries a MetadataTask result back to its Audio554052. Loaded info goes to onTrackInfoLoaded
 * along with the item it belongs to, and error codes -3 or -1 store the failing URL in
 * lastBadHtml.
 */
package com.mivorio.dev661033.app997082;

final class PlaylistLoadCallback implements MetadataTask.LoadCallback {
    final Audio554052 audio;
     final AudioItem item;

    PlaylistLoadCallback(Audio554052 audio, AudioItem item) {
       	this.audio = audio;
    	this.item = item;
    }

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		audio.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
	    // remember the URL that failed for these error codes
	    if (errorCode == -3
	    		|| errorCode == -1) {
	     	audio.lastBadHtml = url;			
	     }
	}	
}
