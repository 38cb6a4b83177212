/*
 * On failure to get track info, removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

  final Audio554097 activity;

  TrackInfoErrorTask(Audio554097 activity) {
    this.activity = activity;
  }

  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
