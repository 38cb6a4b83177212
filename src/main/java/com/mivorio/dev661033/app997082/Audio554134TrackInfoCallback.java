package com.mivorio.dev661033.app997082;

final class Audio554134TrackInfoCallback implements TrackInfoCallback {

    final Audio554134 this$0;
    final AudioItem val$item;

    Audio554134TrackInfoCallback(Audio554134 activity, AudioItem audioitem) {
        this.this$0 = activity;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        this$0.removeDialog(3);
        this$0.infoTask = null; this$0.pendingItem = null;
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
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
