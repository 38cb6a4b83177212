/*
 * Closes dialog 3 and shows a long toast, with the owner as context, saying track info could not
 * be fetched.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	TrackInfoFailedRunnable(Audio554095 audioPlayer)
	{
		owner = audioPlayer;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
	final Audio554095 owner;
}
