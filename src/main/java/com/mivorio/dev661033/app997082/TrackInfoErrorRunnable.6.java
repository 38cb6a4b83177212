package com.mivorio.dev661033.app997082;

import android.widget.Toast;

/**
 * Runnable for Audio554100.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio554100 activity;

    /**
     * Creates a callback for Audio554100.
     */
    TrackInfoErrorRunnable(final Audio554100 activity) {
        this.activity = activity;
    }

    /**
     * Tells the user that the track info could not be retrieved.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed first, as in the success paths, and only a toast follows. Dialog 2
        // is not shown.
        activity.removeDialog(3);
        (Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)).show();
    }

}
