/*
 * Routes one AudioItem's stream-metadata result back to Audio554053: a loaded ShoutcastInfo goes
 * to showTrackInfo with that item, and an error may record the failing URL in lastBadHtml.
 */
package com.mivorio.dev661033.app997082;

final class Audio554053LoadCallback implements MetadataTask.LoadCallback {
    final Audio554053 audio;
    final AudioItem item;

    Audio554053LoadCallback(Audio554053 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    /**
     * Any code other than -3 and -1 leaves lastBadHtml unchanged.
     */
    @Override
    public final void onError(String url, int errorCode) {
        // Keep the URL for these error codes
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = url;
        }
    }

}
