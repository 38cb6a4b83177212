/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio554129 owner;

	TrackInfoErrorRunnable(Audio554129 owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
