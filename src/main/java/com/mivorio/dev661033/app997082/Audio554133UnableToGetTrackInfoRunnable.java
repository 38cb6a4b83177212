/*
 * Failure runnable for Audio554133 that removes dialog 3, then shows a long toast with the
 * unable_to_get_track_info text, using the owner as context.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554133UnableToGetTrackInfoRunnable implements Runnable {
    final Audio554133 owner;

    Audio554133UnableToGetTrackInfoRunnable(Audio554133 audio) {
        super();
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
