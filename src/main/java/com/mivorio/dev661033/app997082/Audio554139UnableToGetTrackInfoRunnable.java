/*
 * Runnable that removes the activity's dialog 3 and reports with a long toast that track info is
 * unavailable, keeping no other state.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554139UnableToGetTrackInfoRunnable implements Runnable {
   final Audio554139 audio;

   Audio554139UnableToGetTrackInfoRunnable(Audio554139 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
