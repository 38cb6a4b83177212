/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554117UnableToGetTrackInfoRunnable implements Runnable {
	final Audio554117 owner;
	
	Audio554117UnableToGetTrackInfoRunnable(Audio554117 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
