/*
 * Fallback that shows Audio554053's track details from the AudioItem alone: the Runnable removes
 * dialog 3, nulls the pending task and item, and sets the trackInfo fields before showDialog(2).
 */
package com.mivorio.dev661033.app997082;

final class Audio554053ResetTrackInfoRunnable implements Runnable {
    final Audio554053 audio;
    final AudioItem item;

    Audio554053ResetTrackInfoRunnable(Audio554053 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // Shows the track info without fetched details
    @Override    // java.lang.Runnable
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null; audio.pendingItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast stay empty here, so only the title and description
        // carry text.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
