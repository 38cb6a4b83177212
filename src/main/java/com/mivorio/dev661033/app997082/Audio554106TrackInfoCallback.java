/*
 * Takes a track-info lookup result for item into audio's trackInfo fields: after removing dialog 3
 * and clearing pendingTask and pendingItem, it copies artist, album and year from info, using
 * empty strings when info is null, clears the stream text and reopens dialog 2 scrolled to the
 * top.
 */
package com.mivorio.dev661033.app997082;

final class Audio554106TrackInfoCallback implements TrackInfoCallback {

    final Audio554106 audio;
    final AudioItem item;

    Audio554106TrackInfoCallback(Audio554106 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.pendingTask = null; audio.pendingItem = null;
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
