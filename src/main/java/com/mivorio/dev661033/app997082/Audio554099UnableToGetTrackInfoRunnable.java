/*
 * Closes dialog 3 on the Audio554099 instance and shows a long toast saying the track info could
 * not be fetched; the instance serves as the toast's Context.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554099UnableToGetTrackInfoRunnable implements Runnable {
	
    final com.mivorio.dev661033.app997082.Audio554099 audio; 

    Audio554099UnableToGetTrackInfoRunnable(com.mivorio.dev661033.app997082.Audio554099 audio) {
    	super();
    	this.audio = audio;
    }


	@Override
	public void run() {
        audio.removeDialog(3);
        Toast
	        .makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
	        .show();
	}

}
