/*
 * Runnable that dismisses dialog 3 and shows a long toast with the unable-to-get-track-info
 * message, using the activity as the toast's context.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554119UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio554119 activity;

    Audio554119UnableToGetTrackInfoRunnable(Audio554119 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
