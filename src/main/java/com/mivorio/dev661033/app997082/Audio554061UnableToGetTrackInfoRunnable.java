/*
 * Runnable for a failed track info lookup: it closes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554061UnableToGetTrackInfoRunnable implements Runnable {
   final Audio554061 activity;

   Audio554061UnableToGetTrackInfoRunnable(Audio554061 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
