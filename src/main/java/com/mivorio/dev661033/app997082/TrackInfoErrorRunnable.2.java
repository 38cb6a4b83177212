/*
 * Removes dialog 3 from the activity and shows a long toast with unable_to_get_track_info.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio554068 audio;
    
    TrackInfoErrorRunnable(Audio554068 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() { 
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
    }
}
