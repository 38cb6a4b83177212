/*
 * Runs when loading track info fails: removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio554101 activity;

	TrackInfoErrorRunnable(Audio554101 activity) {
		this.activity = activity;
	}
		
	/**
	 * Called if the track info loading fails
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
