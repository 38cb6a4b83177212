/*
 * Dismisses the waiting dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev661033.app997082;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Activity activity;

	TrackInfoFailedRunnable (Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run ()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
