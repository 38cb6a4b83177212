/*
 * Run when no track info can be obtained: dismisses dialog 3 on the Audio554124 activity and shows
 * the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554124UnableToGetTrackInfoRunnable
        implements Runnable
{
    final Audio554124 activity;

    Audio554124UnableToGetTrackInfoRunnable(Audio554124 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
