/*
 * Receives the TrackInfo read for one AudioItem and shows it in Audio554053's details: removes
 * dialog 3, nulls the pending task and item, copies the tags into the trackInfo fields and calls
 * showDialog(2).
 */
package com.mivorio.dev661033.app997082;

final class Audio554053TrackInfoCallback implements TrackInfoCallback {
    final Audio554053 audio;
    final AudioItem item;

    Audio554053TrackInfoCallback(Audio554053 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.pendingTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings, so no earlier item's
        // values remain.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }

}
