package com.mivorio.dev661033.app997082;

final class Audio554053$17 implements TrackInfoListener {
    final Audio554053 audio;
    final AudioItem item;

    Audio554053$17(Audio554053 audio2, AudioItem audioItem) {
        audio = audio2;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio554053.access$4500(audio);
        audio.trackInfoTitle = item.title;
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
        Audio554053.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio554053.access$4700(audio);
        audio.showDialog(2);
    }

}
