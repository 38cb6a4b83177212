/*
 * On Audio554074, closes dialog 3, clears the pending task and track, and opens dialog 2 for this
 * item alone, with none of the looked-up fields.
 */
package com.mivorio.dev661033.app997082;

final class Audio554074ResetTrackInfoRunnable implements Runnable {
    final Audio554074 outer;
    final AudioItem item;

    Audio554074ResetTrackInfoRunnable(Audio554074 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description, and every other track info
        // field blank.
        outer.removeDialog(3);
        // Both fields are cleared, so no lookup is left pending.
        outer.pendingTask = null; outer.pendingTrack = null;
        // The scroll offset is reset first, so dialog 2 opens at the top.
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
