/*
 * Fills the activity's track-info fields once a metadata lookup for an item finishes, successfully
 * or not, then redraws the views and shows dialog 2 in place of dialog 3. Title and description
 * always come from the item.
 */
package com.mivorio.dev661033.app997082;

/**
 * Callback for Audio554100.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio554100 activity;

    final AudioItem item;

    /**
     * Creates a callback for Audio554100.
     */
    TrackInfoLoadedCallback(final Audio554100 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Callback for when the metadata loading is complete. Loading may be
     * successful or unsuccessful
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        Audio554100.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null info means the lookup produced nothing; artist, album and year are then blanked
        // instead of keeping the previous track's values.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio554100.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio554100.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

}
