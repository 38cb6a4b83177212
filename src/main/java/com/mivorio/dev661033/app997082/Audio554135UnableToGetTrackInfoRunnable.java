/*
 * Runnable that closes Audio554135's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554135UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio554135 outer;
	
	Audio554135UnableToGetTrackInfoRunnable(Audio554135 audio)
	{
		this.outer = audio;
	}
	
	@Override
	public final void run()
	{
		Audio554135 activity = this.outer;
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
