/*
 * Handles the tag-reading result for one audio item. It closes dialog 3, clears the track-info
 * views, fills the activity's track-info fields from the item and the tags, then prepares and
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoReadyCallback implements TrackTagsListener {
    final Audio554104 outer;
    final AudioItem item;

    TrackInfoReadyCallback(Audio554104 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags trackInfo) {
        outer.removeDialog(3);

        Audio554104.resetTrackInfoViews(outer);
        outer.trackInfoTitle = item.title;
        // With null tags, artist, album and year become empty strings; the Shoutcast field is
        // cleared in every case.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio554104.prepareTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        Audio554104.refreshTrackInfoViews(outer);
        outer.showDialog(2);
    }
}
