/*
 * Closes dialog 3 and shows a long toast reporting that track info could not be obtained.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	Audio554092 audio;

	TrackInfoErrorRunnable(final Audio554092 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
