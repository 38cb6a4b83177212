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
    public final void onError(String url, int errorCode) {
        // Only these two error codes record the URL on the activity. Every other error is
        // ignored.
        if (errorCode == -3 || errorCode == -1)
            this.audio.lastBadHtml = url;
    }
}
