package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554062UnableToGetTrackInfoRunnable implements Runnable
{
	Audio554062UnableToGetTrackInfoRunnable( final Audio554062 audio554062 )
	{
		some = audio554062;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 and shows the failure as a toast.
		some.removeDialog(3);
		Toast.makeText(some, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio554062 some;
}
