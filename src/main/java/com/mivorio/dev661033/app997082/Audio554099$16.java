package com.mivorio.dev661033.app997082;

/**
 * Passes a loaded result back to the activity along with the item it was requested for.
 */
final class Audio554099$16 implements MetadataTask.LoadListener {
	
    final com.mivorio.dev661033.app997082.Audio554099 audio;
    final AudioItem item; 

    Audio554099$16(com.mivorio.dev661033.app997082.Audio554099 audio, AudioItem item) {
    	super();
    	this.audio = audio;
    	this.item = item;
    }

	@Override
	public void onLoaded(LoadResult result) {
		Audio554099.access$2900(audio, item, result);
	}

	@Override
	public void onError(String error, int errorCode) {
		// Only error codes -3 and -1 are recorded in metadataError; every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				audio.metadataError = error;
				break;
		}
	}

}
