package com.mivorio.dev661033.app997082;

final class Audio554106TrackInfoCallback implements TrackInfoCallback {

    final /* synthetic */ Audio554106 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio554106TrackInfoCallback(Audio554106 audio554106, AudioItem audioitem) {
        super();
        this$0 = audio554106;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null info gives empty strings, so these fields are never null on this path.
        if (info != null) {
	        this$0.trackInfoArtist = info.artist;
	        this$0.trackInfoAlbum = info.album;
	        this$0.trackInfoYear = info.year;
        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        // Shoutcast text is always blank here.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
