/*
 * Runnable that removes dialog 3 from the activity and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class AudioErrorRunnable implements Runnable {
	final Audio554125 activity;
	
	AudioErrorRunnable(Audio554125 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
