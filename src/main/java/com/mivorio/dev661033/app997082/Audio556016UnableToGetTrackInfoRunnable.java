/*
 * Removes the activity's dialog 3 and shows the unable_to_get_track_info message as a long toast.
 * The constructor only stores the activity.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio556016UnableToGetTrackInfoRunnable
    implements Runnable
{

    Audio556016UnableToGetTrackInfoRunnable(Audio556016 activity)
    {
        this.audio = activity;
    }

    final Audio556016 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
