/*
 * Handles a failed track info lookup on Audio554074. Unlike the reset runnable, it keeps the
 * pending task and track fields and never opens dialog 2.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554074UnableToGetTrackInfoRunnable implements Runnable {
    final Audio554074 outer;

    Audio554074UnableToGetTrackInfoRunnable(Audio554074 outer)
    {
        this.outer = outer;
    }
    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
