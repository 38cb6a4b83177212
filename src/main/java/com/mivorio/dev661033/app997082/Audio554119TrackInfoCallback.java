package com.mivorio.dev661033.app997082;

final class Audio554119TrackInfoCallback implements TrackInfoCallback
{
    final Audio554119 this$0;
    final AudioItem val$a;

    Audio554119TrackInfoCallback(Audio554119 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed before dialog 2 is shown with the new fields.
        this$0.removeDialog(3);
        this$0.metadataTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = val$a.title;
        // With no track info, the fields are blanked so values from an earlier track do not
        // appear. Genre is always cleared.
        if(trackInfo != null)
        {
            this$0.trackInfoYear = trackInfo.year;
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
        } else
        {
            this$0.trackInfoYear = "";
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
