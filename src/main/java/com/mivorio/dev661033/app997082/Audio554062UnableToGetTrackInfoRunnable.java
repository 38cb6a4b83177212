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
		// Dismisses dialog 3 and shows the failure as a toast. Duration 1 is Toast.LENGTH_LONG.
		some.removeDialog(3);
		Toast.makeText(some, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio554062 some;
}
