/*
 * Shows the track-info dialog with just the item's title and description, blanking artist, album,
 * year and the Shoutcast field.
 */
package com.mivorio.dev661033.app997082;

final class ResetTrackRunnable implements Runnable {
    final Audio554098 activity;
    final AudioItem item;
    ResetTrackRunnable(Audio554098 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio554098.resetTrackInfo(activity);
        // Unlike MetadataCallback, prepareTrackInfoDisplay runs here before the fields are set and
        // applied.
        Audio554098.prepareTrackInfoDisplay(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio554098.applyTrackInfoToViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
