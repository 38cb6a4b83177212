package com.mivorio.dev661033.app997082;

/**
 * On success the track info for item is shown. On failure, only codes -3 and -1 record the URL in
 * lastBadHtml.
 */
final class PlaylistLoadCallback implements MetadataTask.LoadListener {
    final Audio554052 audio;
     final AudioItem item;

    PlaylistLoadCallback(Audio554052 audio, AudioItem item) {
       	this.audio = audio;
    	this.item = item;
    }

	@Override
	public final void onResultReady(ShoutcastInfo result) {
		Audio554052.showTrackInfo(audio, item, result);
	}

	@Override
	public final void onFailure(String playlistUrl, int errorCode) {
	    // remember the URL that failed for these error codes
	    if (errorCode == -3
	    		|| errorCode == -1) {
	     	audio.lastBadHtml = playlistUrl;			
	     }
	}	
}
