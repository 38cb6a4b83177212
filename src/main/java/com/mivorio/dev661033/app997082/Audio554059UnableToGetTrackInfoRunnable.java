/*
 * When run, this closes dialog 3 and shows a long toast that track info could not be loaded.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554059UnableToGetTrackInfoRunnable implements Runnable {
	final Audio554059 outer;

	Audio554059UnableToGetTrackInfoRunnable(Audio554059 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The outer activity is the toast's Context.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
