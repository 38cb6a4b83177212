/*
 * Failure runnable for Audio554134 that removes dialog 3 and then shows the
 * unable_to_get_track_info message in a long toast, with the activity as context.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554134UnableToGetTrackInfoRunnable implements Runnable {

    final Audio554134 audio;

    Audio554134UnableToGetTrackInfoRunnable(Audio554134 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
