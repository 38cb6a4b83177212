/*
 * Closes dialog 3 on the activity and tells the user, with a long toast, that the track info could
 * not be fetched.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio556444UnableToGetTrackInfoRunnable implements Runnable {
    final Audio556444                activity;

    Audio556444UnableToGetTrackInfoRunnable(Audio556444 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
