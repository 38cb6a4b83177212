package com.mivorio.dev661033.app997082;

final class Audio554119TrackInfoCallback implements TrackInfoCallback
{
    final Audio554119 activity;
    final AudioItem item;

    Audio554119TrackInfoCallback(Audio554119 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed before dialog 2 is shown with the new fields.
        activity.removeDialog(3);
        activity.metadataTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // With no track info, the fields are blanked so values from an earlier track do not
        // appear. The Shoutcast field is always cleared.
        if(trackInfo != null)
        {
            activity.trackInfoYear = trackInfo.year;
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
        } else
        {
            activity.trackInfoYear = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
