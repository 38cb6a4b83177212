/*
 * Takes the result of a track-info lookup for item into audio's trackInfo fields: it removes
 * dialog 3, forgets the pending task and item, copies artist, album and year from info, or blanks
 * them when info is null, clears the stream text and shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev661033.app997082;

final class Audio554103TrackInfoCallback implements TrackInfoCallback {
    final Audio554103 audio;
    final AudioItem item;

    Audio554103TrackInfoCallback(
            Audio554103 audio, AudioItem item
    ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.gettingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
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
