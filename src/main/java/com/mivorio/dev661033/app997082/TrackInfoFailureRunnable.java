/*
 * Runs when track info can't be fetched: it closes dialog 3 and shows a long toast saying the info
 * is unavailable.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio554104 outer;

    TrackInfoFailureRunnable(Audio554104 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
