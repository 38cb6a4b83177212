/*
 * Replaces the waiting dialog with the track info dialog, filled only from the item's title and
 * description. The artist, album, year and shoutcast fields are blanked.
 */
package com.mivorio.dev661033.app997082;

final class ShowBasicTrackInfo implements Runnable {

    final Audio554058 activity;
    final AudioItem item;

    ShowBasicTrackInfo(Audio554058 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio554058.clearTrackInfo(activity);
        Audio554058.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The views are filled only after every field is set, so none keeps a value from a
        // previously shown track.
        Audio554058.fillTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
