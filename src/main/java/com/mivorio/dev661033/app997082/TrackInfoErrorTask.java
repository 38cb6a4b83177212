/*
 * A Runnable that closes dialog 3 on the given Activity and then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev661033.app997082;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Activity audio;

    TrackInfoErrorTask(Activity audio) {
       	this.audio = audio;
    }

    @Override
    public final void run() {	        	        	
    	audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}			
}
