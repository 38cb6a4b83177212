/*
 * Runnable that removes dialog 3 from the owner activity and shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class ErrorToastTask
implements Runnable {

	/* Fields */
	final Audio554128 owner;

	/* Constructors */
	ErrorToastTask(Audio554128 owner) {
		this.owner = owner;
	}

	/* Methods from Runnable */
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
