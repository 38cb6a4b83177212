/*
 * Closes the waiting dialog and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio554065 activity;
	
	TrackInfoErrorTask(Audio554065 activity) { 
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// dialog 3: waiting for the track info download
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
