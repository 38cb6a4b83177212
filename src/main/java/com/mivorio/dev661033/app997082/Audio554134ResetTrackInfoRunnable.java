/*
 * Resets the outer object's track info to what an AudioItem alone supplies: title and description
 * come from the item, every other field is empty and scroll is at 0.
 */
package com.mivorio.dev661033.app997082;

final class Audio554134ResetTrackInfoRunnable implements Runnable {

    final Audio554134 audio;
    final AudioItem item;

    Audio554134ResetTrackInfoRunnable(Audio554134 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, then the fields are reset, and dialog 2 is shown last with
        // showingTrackInfo already true.
        audio.removeDialog(3);
        audio.infoTask = null; audio.pendingItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
