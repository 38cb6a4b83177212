/*
 * Runs when track info could not be fetched: it removes dialog 3 and shows a long toast saying the
 * info is unavailable.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  private final Audio554137 audio;
  TrackInfoErrorRunnable(final Audio554137 audio)
  {
    super();
    this.audio = audio;
  }
  @Override
  public final void run()
  {
  	// We were unable to get track info.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
