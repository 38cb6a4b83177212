package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554108UnableToGetTrackInfoRunnable
implements Runnable
{
    final Audio554108 outer;

    Audio554108UnableToGetTrackInfoRunnable(Audio554108 activity)
    {
        super();
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
