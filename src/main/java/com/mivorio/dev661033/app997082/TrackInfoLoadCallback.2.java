package com.mivorio.dev661033.app997082;

/**
 * Callback for Audio554100.
 */
final class TrackInfoLoadCallback implements MetadataTask.LoadCallback {

    final Audio554100 activity;

    final AudioItem item;

    /**
     * Creates a callback for Audio554100.
     */
    TrackInfoLoadCallback(final Audio554100 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Callback for when the metadata has been loaded.
     */
    @Override
    public final void onLoaded(final ShoutcastInfo info) {
        Audio554100.showTrackInfo(activity, item, info);
    }

    @Override
    public final void onError(String url, int failureCode) {
        // Only failure codes -3 and -1 record the URL on the activity. Any other code leaves
        // lastBad7Html unchanged.
        switch (failureCode) {
            case -3:
            case -1:
                activity.lastBad7Html = url;
                break;
        }
    }

}
