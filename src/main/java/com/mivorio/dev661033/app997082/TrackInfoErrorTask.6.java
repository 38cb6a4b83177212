/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  private final Audio554143 owner;
  
  TrackInfoErrorTask(final Audio554143 audio) {
    owner = audio;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
