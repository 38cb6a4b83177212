/*
 * Fills the activity's track-info fields from a metadata result, then shows the info dialog,
 * removing dialog 3 first and showing dialog 2 last. A null result leaves artist, album and year
 * empty, while title and description always come from the item.
 */
package com.mivorio.dev661033.app997082;

final class MetadataCallback implements TrackInfoCallback {
    final Audio554098 activity;
    final AudioItem item;
    MetadataCallback(Audio554098 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio554098.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always blanked on this path, whatever the result holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio554098.applyTrackInfoToViews(activity);
        activity.showingTrackInfo = true;
        Audio554098.prepareTrackInfoDisplay(activity);
        activity.showDialog(2);
    }
}
