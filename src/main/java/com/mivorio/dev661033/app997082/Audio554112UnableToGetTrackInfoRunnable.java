/*
 * Runnable that removes dialog 3 from the given Audio554112 and then shows a long toast saying
 * track information could not be retrieved.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554112UnableToGetTrackInfoRunnable implements Runnable {
	final Audio554112 audio;
	Audio554112UnableToGetTrackInfoRunnable(Audio554112 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		// tell the user about it
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
