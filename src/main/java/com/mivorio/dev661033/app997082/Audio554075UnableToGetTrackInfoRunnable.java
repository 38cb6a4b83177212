/*
 * Closes dialog 3 of its Audio554075 screen and shows a long toast that track info could not be
 * fetched, for posting as a Runnable.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554075UnableToGetTrackInfoRunnable implements Runnable
{
    private final Audio554075 audio;

    Audio554075UnableToGetTrackInfoRunnable(final Audio554075 audio)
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
