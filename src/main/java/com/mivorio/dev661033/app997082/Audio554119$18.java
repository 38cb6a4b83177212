package com.mivorio.dev661033.app997082;

final class Audio554119$18 implements Runnable
{
    final Audio554119 this$0;
    final AudioItem val$a;

    Audio554119$18(Audio554119 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio554119.access$4500(this$0);
        Audio554119.access$4700(this$0);
        // With no track info available, only the item's own name and description are shown, and
        // the track fields are cleared.
        this$0.itemName = val$a.name;
        this$0.trackName = "";
        this$0.artistName = "";
        this$0.albumName = "";
        this$0.genre = "";
        this$0.itemDescription = val$a.description;
        Audio554119.access$4300(this$0);
        this$0.showTrackInfo = true;
        this$0.showDialog(2);
    }
}
