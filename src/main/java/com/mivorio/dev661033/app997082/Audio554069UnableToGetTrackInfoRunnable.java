package com.mivorio.dev661033.app997082;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audio554069UnableToGetTrackInfoRunnable implements Runnable {
	final Audio554069 activity;

	Audio554069UnableToGetTrackInfoRunnable(Audio554069 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed on failure too, just as Audio554069TrackInfoCallback and Audio554069ResetTrackInfoRunnable remove it
		// on success.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
