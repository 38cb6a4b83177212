/*
 * Removes the activity's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 * It changes no other activity state.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
  final Audio554120 activity;

  TrackInfoFailedRunnable(final Audio554120 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
