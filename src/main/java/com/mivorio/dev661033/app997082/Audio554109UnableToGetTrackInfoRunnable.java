/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, leaving the
 * track-info fields unchanged.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554109UnableToGetTrackInfoRunnable implements Runnable {
	final Audio554109 audio;
	
	Audio554109UnableToGetTrackInfoRunnable(Audio554109 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// this accesses the UI to create a toast
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
