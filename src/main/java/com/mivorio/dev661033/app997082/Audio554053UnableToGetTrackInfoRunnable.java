/*
 * Failure step for an Audio554053 track-info lookup: removes dialog 3, then shows the
 * unable-to-get-track-info string as a long toast.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554053UnableToGetTrackInfoRunnable implements Runnable {
    final Audio554053 audio;

    Audio554053UnableToGetTrackInfoRunnable(Audio554053 audio) {
        this.audio = audio;
    }

    @Override    // java.lang.Runnable
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
