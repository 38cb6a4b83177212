/*
 * Closes dialog 3 on the given Audio554056 activity, then shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class NoPendingItemCallback implements Runnable {
	
	final Audio554056 audio;

	NoPendingItemCallback(Audio554056 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
