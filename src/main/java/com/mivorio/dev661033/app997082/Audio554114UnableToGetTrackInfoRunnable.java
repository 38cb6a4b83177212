/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track information could
 * not be retrieved; the owner's info fields and lookup state stay as they are.
 */
package com.mivorio.dev661033.app997082;

import android.widget.Toast;

final class Audio554114UnableToGetTrackInfoRunnable implements Runnable {
    

    /**
     *
     * Constructor.
     *
     */
    Audio554114UnableToGetTrackInfoRunnable(final com.mivorio.dev661033.app997082.Audio554114 owner) {
        this.owner = owner;
    }




    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
               Toast.LENGTH_LONG).show();
    }




    final com.mivorio.dev661033.app997082.Audio554114 owner;
}
