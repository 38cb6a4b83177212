/*
 * Runs when a track info lookup on Audio554072 fails: it closes dialog 3 and shows the failure
 * message in a long toast.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

	final class Audio554072UnableToGetTrackInfoRunnable implements Runnable {

		final Audio554072 owner;

		Audio554072UnableToGetTrackInfoRunnable(final Audio554072 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			// Dialog 3 is removed first.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
