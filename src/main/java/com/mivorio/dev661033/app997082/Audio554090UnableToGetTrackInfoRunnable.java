package com.mivorio.dev661033.app997082;

import android.widget.Toast;

/**
	* Runnable that closes the progress dialog and shows a Toast indicating that we were unable to get metadata about a track.
	*/
final class Audio554090UnableToGetTrackInfoRunnable implements Runnable {
	final Audio554090 audio;
	
	Audio554090UnableToGetTrackInfoRunnable(Audio554090 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		// Only closes dialog 3 and shows a toast. The track info fields and trackInfoShown are
		// left unchanged.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
