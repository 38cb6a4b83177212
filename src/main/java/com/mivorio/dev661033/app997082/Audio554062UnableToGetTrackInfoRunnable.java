package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554062UnableToGetTrackInfoRunnable implements Runnable
{
	Audio554062UnableToGetTrackInfoRunnable( final Audio554062 audio )
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 and shows the failure as a toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio554062 audio;
}
