package com.mivorio.dev661033.app997082;

final class MetadataLoadCallback implements MetadataTask.LoadCallback {
    final Audio554104 outer;
    final AudioItem item;

    MetadataLoadCallback(Audio554104 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the URL. Every other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = url;
        }
    }
}
