package com.mivorio.dev661033.app997082;

final class MetadataLoadCallback implements MetadataTask.LoadCallback {
    final Audio554104 outer;
    final AudioItem item;

    MetadataLoadCallback(Audio554104 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Only error types -3 and -1 keep the returned HTML. Every other error type is ignored.
        if (errorType == -3 || errorType == -1) {
            outer.lastBadHtml = html;
        }
    }
}
