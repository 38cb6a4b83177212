package com.mivorio.dev661033.app997082;

final class Audio554134LoadCallback implements MetadataTask.LoadCallback {

    final Audio554134 audio;
    final AudioItem item;

    Audio554134LoadCallback(Audio554134 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo) {
        this.audio.showTrackInfo(this.item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // The URL is kept only for error codes -3 and -1. Other errors leave lastBadHtml
        // unchanged.
        if (errorCode == -3 || errorCode == -1)
        this.audio.lastBadHtml = url;
    }
}
