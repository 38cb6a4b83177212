/*
 * Removes dialog 3 and then shows a long toast with the unable_to_get_track_info string, using the
 * outer object as context.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554132UnableToGetTrackInfoRunnable implements Runnable {
	final Audio554132 outer;
	Audio554132UnableToGetTrackInfoRunnable(Audio554132 audio) { outer = audio; }
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
	}
}
