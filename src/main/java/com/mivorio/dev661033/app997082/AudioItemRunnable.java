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
        this.audio.finishInfoRequest();
        this.audio.prepareTrackInfoDialog();
        
        // Without a lookup result, only title and description are known. The other fields are
        // blanked so values from a previous track are not shown.
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
