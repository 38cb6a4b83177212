/*
 * Runnable that swaps dialog 3 for a long toast reporting that track info could not be fetched,
 * using only the screen it holds.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554110UnableToGetTrackInfoRunnable implements Runnable {
	final Audio554110 outer;

	Audio554110UnableToGetTrackInfoRunnable(Audio554110 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3, then shows the toast.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
