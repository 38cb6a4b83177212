/*
 * Receives the outcome of a metadata lookup for one Audio554074 item: a result goes to
 * showTrackInfo together with that item, and a failed lookup may record its url.
 */
package com.mivorio.dev661033.app997082;

final class Audio554074LoadCallback implements MetadataTask.LoadCallback {
    /**
     * Activity whose fields the callback updates.
     */
    final Audio554074 outer;
    final AudioItem item;

    Audio554074LoadCallback(Audio554074 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the url. Other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1))
            outer.lastBadHtml = url;
    }
}
