package com.mivorio.dev661033.app997082;

/**
 * Callback for the metadata lookup of one item. Loaded info is shown for that same item.
 */
final class Audio554114LoadCallback implements MetadataTask.LoadCallback {
    

    /**
     *
     * Constructor.
     *
     */
    Audio554114LoadCallback(final com.mivorio.dev661033.app997082.Audio554114 owner,
                                                final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }




    /**
     *
     * Show track information.
     *
     */
    @Override
    public final void onLoaded(final ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }




    /**
     *
     * Keeps the URL for the result codes -3 and -1.
     *
     */
    @Override
    public final void onError(final String url, final int errorCode) {
        // Only result codes -3 and -1 keep the URL. Any other code is ignored and leaves the
        // earlier lastBadHtml in place.
        if (errorCode == -3 ||
        		errorCode == -1) {
            owner.lastBadHtml = url;
        }
    }




    private final AudioItem item;
    final com.mivorio.dev661033.app997082.Audio554114 owner;
}
