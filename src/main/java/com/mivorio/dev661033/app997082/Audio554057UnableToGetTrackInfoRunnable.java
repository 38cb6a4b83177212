/*
 * Removes an Audio554057's dialog 3 and shows a long toast saying the track info could not be
 * read.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554057UnableToGetTrackInfoRunnable implements Runnable {
	final Audio554057 outer;
	Audio554057UnableToGetTrackInfoRunnable(
		Audio554057 outer
		) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    	toast.show();
	}	
};
