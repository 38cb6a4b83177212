package com.mivorio.dev661033.app997082;

final class Audio554133$17 implements TrackInfoListener {
    final Audio554133 owner;
    final AudioItem item;

    Audio554133$17(Audio554133 audio554133, AudioItem audioitem) {
        super();
        owner = audio554133;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        owner.removeDialog(3);
        Audio554133.access$4500(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This is blank in both cases.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio554133.access$4300(owner);
        owner.showingTrackInfo = true;
        Audio554133.access$4700(owner);
        owner.showDialog(2);
    }
}
