package com.mivorio.dev661033.app997082;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev661033.app997082:
//            Audio554126

final class Audio554126UnableToGetTrackInfoRunnable
    implements Runnable
{

    Audio554126UnableToGetTrackInfoRunnable(Audio554126 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio554126 outer;
}
