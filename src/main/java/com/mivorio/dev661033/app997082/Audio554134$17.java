package com.mivorio.dev661033.app997082;

final class Audio554134$17 implements TrackInfoCallback {

    final Audio554134 this$0;
    final AudioItem val$item;

    Audio554134$17(Audio554134 activity, AudioItem audioitem) {
        this.this$0 = activity;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        this$0.removeDialog(3);
        Audio554134.access$4500(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio554134.access$4300(this$0);
        this$0.showingTrackInfo = true;
        Audio554134.access$4700(this$0);
        this$0.showDialog(2);
    }
}
