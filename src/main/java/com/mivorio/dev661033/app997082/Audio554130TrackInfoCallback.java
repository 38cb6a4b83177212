package com.mivorio.dev661033.app997082;

final class Audio554130TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio554130 audio;
    final AudioItem item;

    Audio554130TrackInfoCallback(Audio554130 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.pendingTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // Null info clears artist, album and year, so the previous track's values are not shown.
        // All fields are set before trackInfoScrollY is reset and showDialog(2) runs.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
