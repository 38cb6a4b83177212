/*
 * Runnable that closes dialog 3 on an Audio554121 and shows a long toast that track info is
 * unavailable.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio554121 audio;

	TrackInfoErrorTask(final Audio554121 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
