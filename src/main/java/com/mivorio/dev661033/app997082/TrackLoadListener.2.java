/*
 * Stream-info callback for Audio554058. A loaded result goes to the static showTrackInfo together
 * with the item, and a status of -1 or -3 stores the URL in lastLoadedHtml.
 */
package com.mivorio.dev661033.app997082;

final class TrackLoadListener implements StreamInfoLoader.Callback {

    final Audio554058 activity;
    final AudioItem item;

    TrackLoadListener (Audio554058 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamInfo trackInfo) {
        Audio554058.showTrackInfo(activity, item, trackInfo);
    }

    @Override
    public final void onLoadStatus(final String url, final int statusCode) {
        // Any other status code leaves lastLoadedHtml unchanged.
        if (statusCode == -3
                || statusCode == -1)
            activity.lastLoadedHtml = url;
    }
}
