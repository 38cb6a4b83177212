/*
 * Failure step for an Audio554051 track-info lookup: removes dialog 3, then shows the
 * unable-to-get-track-info string as a long toast.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554051UnableToGetTrackInfoRunnable
    implements Runnable
{
    final Audio554051 activity;

    Audio554051UnableToGetTrackInfoRunnable(Audio554051 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
