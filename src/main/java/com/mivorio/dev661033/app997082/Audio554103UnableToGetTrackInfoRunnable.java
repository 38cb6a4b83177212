/*
 * Runnable that removes audio's dialog 3 and shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554103UnableToGetTrackInfoRunnable implements Runnable {
    final Audio554103 audio;

    Audio554103UnableToGetTrackInfoRunnable(Audio554103 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
