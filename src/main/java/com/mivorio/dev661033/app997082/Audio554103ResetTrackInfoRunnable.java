/*
 * Runnable that opens track info for an item with only its title and description: it removes
 * dialog 3, drops audio's pending lookup and item, blanks artist, album, year and stream text,
 * resets the scroll offset and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554103ResetTrackInfoRunnable implements Runnable {
    final Audio554103 audio;
    final AudioItem item;

    Audio554103ResetTrackInfoRunnable(Audio554103 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null; this.audio.gettingTrackInfoItem = null;
        this.audio.trackInfoScrollY = 0;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
