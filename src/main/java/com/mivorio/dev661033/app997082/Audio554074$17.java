package com.mivorio.dev661033.app997082;

final class Audio554074$17 implements TrackInfoCallback {
    final Audio554074 outer;
    final AudioItem item;

    Audio554074$17(Audio554074 audio_554074, AudioItem audio_item)
    {
        this.outer = audio_554074;
        this.item = audio_item;
    }
    
    /**
     * Removes dialog 3, fills in the track info fields (empty ones when
     * no track info was found) and shows dialog 2.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio554074.access$4500(outer);
        // Title and description come from the item even when trackInfo is null.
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
        // Cleared whether or not track info was found.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio554074.access$4300(outer);
        outer.showingTrackInfo = true;
        Audio554074.access$4700(outer);
        outer.showDialog(2);
    }
}
