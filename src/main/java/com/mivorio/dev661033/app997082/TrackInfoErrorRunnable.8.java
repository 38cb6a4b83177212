/*
 * Handles a failed track info request by closing dialog 3 and showing a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	TrackInfoErrorRunnable(final Audio554102 activity) {
		this.activity = activity;
	}
	private final Audio554102 activity;

	@Override
	public void run() {
		activity.removeDialog(3);
		final Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
