/*
 * Closes dialog 3 on an Audio554105 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio554105 context;
	
	TrackInfoErrorRunnable(Audio554105 context) {
		this.context = context;
	}
	
	@Override
	public void run() {
		context.removeDialog(3);
		Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
