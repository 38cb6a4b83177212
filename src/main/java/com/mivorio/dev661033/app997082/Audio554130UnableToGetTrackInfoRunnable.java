/*
 * Failure runnable for Audio554130 that removes dialog 3 and then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554130UnableToGetTrackInfoRunnable
    implements Runnable
{
    final Audio554130 audio;
    Audio554130UnableToGetTrackInfoRunnable(Audio554130 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
