/*
 * Delivers a finished track-info lookup for one AudioItem to its Audio554074 screen. The item is
 * fixed when the callback is built, so the dialog shows that item's title and description whatever
 * track the screen holds by then.
 */
package com.mivorio.dev661033.app997082;

final class Audio554074TrackInfoCallback implements TrackInfoCallback {
    final Audio554074 outer;
    final AudioItem item;

    Audio554074TrackInfoCallback(Audio554074 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Removes dialog 3, fills in the track info fields (empty ones when
     * no track info was found) and shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        // Clearing the task and track first marks the lookup as done.
        outer.pendingTask = null; outer.pendingTrack = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist   = "";
            outer.trackInfoAlbum    = "";
            outer.trackInfoYear    = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        // Each new result opens at the top of the dialog.
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
