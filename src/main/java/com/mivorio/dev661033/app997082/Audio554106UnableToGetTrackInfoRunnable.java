/*
 * Closes progress dialog 3 and shows a long toast saying track info could not be fetched, with the
 * screen as the toast's Context.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554106UnableToGetTrackInfoRunnable implements Runnable {

	final Audio554106 audio;

	Audio554106UnableToGetTrackInfoRunnable(Audio554106 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
