/*
 * Shows track info for an item without reading tags: it closes dialog 3, resets and prepares the
 * views, takes the title and description from the item, leaves the other fields empty, refreshes
 * and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoRunnable implements Runnable {
    final Audio554104 outer;
    final AudioItem item;

    TrackInfoRunnable(Audio554104 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Audio554104.resetTrackInfoViews(outer);
        // Here the dialog is prepared before the fields are filled, while the tag callback fills
        // them first.
        Audio554104.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio554104.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
