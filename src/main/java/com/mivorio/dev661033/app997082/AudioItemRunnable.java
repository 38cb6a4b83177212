/*
 * Shows an item's track info with only its title and description, blanking the other fields,
 * clearing the pending metadata request and swapping dialog 3 for dialog 2 on the activity.
 */
package com.mivorio.dev661033.app997082;

final class AudioItemRunnable implements Runnable {
    final Audio554068 audio;
    final AudioItem item;
    
    AudioItemRunnable(Audio554068 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.metadataTask = null; this.audio.pendingItem = null;
        // Resets the stored scroll position.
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
