/*
 * Removes dialog 3 and shows a long toast that track info could not be fetched. Toast needs a
 * Looper thread, so run it on the activity's main thread.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio554122 activity;
	
	TrackInfoErrorToast(Audio554122 activity_) {
		activity = activity_;	
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
