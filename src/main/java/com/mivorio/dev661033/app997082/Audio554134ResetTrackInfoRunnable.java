package com.mivorio.dev661033.app997082;

final class Audio554134ResetTrackInfoRunnable implements Runnable {

    final Audio554134 this$0;
    final AudioItem val$item;

    Audio554134ResetTrackInfoRunnable(Audio554134 activity, AudioItem audioitem) {
        this.this$0 = activity;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's own title and description. All other track-info
        // fields are blanked, so nothing from an earlier track remains.
        this$0.removeDialog(3);
        this$0.infoTask = null; this$0.pendingItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
