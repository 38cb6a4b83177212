/*
 * Runnable that closes dialog 3 on the screen it holds, then reports with a long toast that track
 * info could not be fetched.
 */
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
        // The screen itself serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
