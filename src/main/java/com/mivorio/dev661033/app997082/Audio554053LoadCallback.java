package com.mivorio.dev661033.app997082;

final class Audio554053LoadCallback implements MetadataTask.LoadCallback {
    final Audio554053 audio;
    final AudioItem item;

    Audio554053LoadCallback(Audio554053 audio2, AudioItem audioItem) {
        audio = audio2;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int error) {
        // Keep the text for these error codes
        if (error == -3 || error == -1) {
            audio.lastBadHtml = s;
        }
    }

}
