/*
 * Failure step for an Audio554047 track-info lookup: the Runnable removes dialog 3, then shows the
 * unable-to-get-track-info string as a long toast, holding only the activity.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554047UnableToGetTrackInfoRunnable
    implements Runnable
{
    final Audio554047 activity;

    Audio554047UnableToGetTrackInfoRunnable(Audio554047 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed before the failure toast appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
