package com.mivorio.dev661033.app997082;

final class Audio556016ResetTrackInfoRunnable
    implements Runnable
{

    Audio556016ResetTrackInfoRunnable(Audio556016 activity, final AudioItem item)
    {
        this.this$0 = activity;
        this.val$item = item;
    }

    final Audio556016 this$0;
    final AudioItem val$item;

    /**
     * Shows only the item's title and description. Fields are set after prepareTrackInfoDialog,
     * and updateTrackInfoViews applies them before showDialog.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.metadataTask = null; this$0.pendingItem = null;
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
