/*
 * Receives the outcome of a track-info lookup and opens the track-info dialog, using the item's
 * title and description plus the artist, album and year from the result.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio554058 activity;
    final AudioItem item;

    TrackInfoLoadedListener (Audio554058 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio554058.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio554058.fillTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio554058.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
