package com.mivorio.dev661033.app997082;

final class Audio554119$17 implements TrackInfoListener
{
    final Audio554119 this$0;
    final AudioItem val$a;

    Audio554119$17(Audio554119 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed before dialog 2 is shown with the new fields.
        this$0.removeDialog(3);
        Audio554119.access$4500(this$0);
        this$0.itemName = val$a.name;
        // With no track info, the fields are blanked so values from an earlier track do not
        // appear. Genre is always cleared.
        if(trackInfo != null)
        {
            this$0.trackName = trackInfo.title;
            this$0.artistName = trackInfo.artist;
            this$0.albumName = trackInfo.album;
        } else
        {
            this$0.trackName = "";
            this$0.artistName = "";
            this$0.albumName = "";
        }
        this$0.genre = "";
        this$0.itemDescription = val$a.description;
        Audio554119.access$4300(this$0);
        this$0.showTrackInfo = true;
        Audio554119.access$4700(this$0);
        this$0.showDialog(2);
    }
}
