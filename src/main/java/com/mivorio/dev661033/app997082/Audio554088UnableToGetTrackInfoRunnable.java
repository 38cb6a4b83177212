/*
 * Closes the outer activity's track-info progress dialog (id 3) and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554088UnableToGetTrackInfoRunnable implements Runnable
{
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio554088 outer;

	Audio554088UnableToGetTrackInfoRunnable(Audio554088 activity) {
		this.outer = activity;
	}
}
