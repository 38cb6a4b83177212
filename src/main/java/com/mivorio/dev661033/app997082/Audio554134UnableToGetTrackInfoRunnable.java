package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554134UnableToGetTrackInfoRunnable implements Runnable {

    final Audio554134 this$0;

    Audio554134UnableToGetTrackInfoRunnable(Audio554134 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
