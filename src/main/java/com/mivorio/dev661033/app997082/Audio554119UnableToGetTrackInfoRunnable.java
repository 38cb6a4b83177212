package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554119UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio554119 this$0;

    Audio554119UnableToGetTrackInfoRunnable(Audio554119 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
