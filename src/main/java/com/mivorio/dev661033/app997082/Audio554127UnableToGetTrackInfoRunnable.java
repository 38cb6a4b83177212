/*
 * Failure runnable for Audio554127 that removes dialog 3, then shows a long toast with the
 * unable_to_get_track_info text, using the activity as context.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554127UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Audio554127 activity;

  Audio554127UnableToGetTrackInfoRunnable(Audio554127 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast toast = Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    // makeText only builds the toast, and nothing appears until show is called.
    toast.show();
  }
}
