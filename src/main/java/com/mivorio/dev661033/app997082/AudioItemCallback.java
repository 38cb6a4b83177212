package com.mivorio.dev661033.app997082;

final class AudioItemCallback implements MetadataTask.LoadCallback {
    final Audio554068 audio;
    final AudioItem item;
    
    AudioItemCallback(Audio554068 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(ShoutcastInfo info) { 
        this.audio.showTrackInfo(item, info); 
    }
    
    @Override
    public final void onError(String status, int responseCode) {
        // Only these two response codes record the status on the activity. Every other error is
        // ignored.
        if (responseCode == -3 || responseCode == -1)
            this.audio.lastBadHtml = status;
    }
}
