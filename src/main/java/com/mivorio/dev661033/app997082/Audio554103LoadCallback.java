package com.mivorio.dev661033.app997082;

/**
 * Callback for one item's Shoutcast metadata request.
 */
final class Audio554103LoadCallback implements MetadataTask.LoadCallback {
    final Audio554103 audio;
    final AudioItem item;

    Audio554103LoadCallback(
            Audio554103 audio, AudioItem item
    ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the URL in lastBadHtml; any other failure leaves the
        // previous value in place.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = url;
        }
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }
}
