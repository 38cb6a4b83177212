/*
 * Posted when track info cannot be read: removes dialog 3 and shows the unable_to_get_track_info
 * text as a long toast.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554115UnableToGetTrackInfoRunnable implements Runnable {
	
	final Audio554115 activity;
	
	Audio554115UnableToGetTrackInfoRunnable(Audio554115 audio)
	{
		super();
		this.activity = audio;
	}
	
	@Override public final void run() {
		activity.removeDialog(3);			
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
