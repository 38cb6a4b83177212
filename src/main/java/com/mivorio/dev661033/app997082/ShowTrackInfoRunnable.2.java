/*
 * Fills the activity's track-info fields for an item whose metadata was not loaded, keeping only
 * its title and description and blanking the rest, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev661033.app997082;

/**
 * Runnable for Audio554100.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio554100 activity;

    final AudioItem item;

    /**
     * Creates a callback for Audio554100.
     */
    ShowTrackInfoRunnable(final Audio554100 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows the track info of the item without loaded metadata.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio554100.resetTrackInfo(activity);
        Audio554100.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are cleared explicitly so no values from a previous
        // track remain.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio554100.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
