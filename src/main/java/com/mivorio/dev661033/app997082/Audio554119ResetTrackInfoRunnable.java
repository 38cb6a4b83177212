package com.mivorio.dev661033.app997082;

final class Audio554119ResetTrackInfoRunnable implements Runnable
{
    final Audio554119 this$0;
    final AudioItem val$a;

    Audio554119ResetTrackInfoRunnable(Audio554119 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.metadataTask = null; this$0.pendingItem = null;
        this$0.trackInfoScrollY = 0;
        // With no track info available, only the item's own name and description are shown, and
        // the track fields are cleared.
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoYear = "";
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
