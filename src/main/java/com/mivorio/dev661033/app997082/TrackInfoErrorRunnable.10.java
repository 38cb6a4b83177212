/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio554113 activity;

	TrackInfoErrorRunnable(final Audio554113 activity1) {
		activity = activity1;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
