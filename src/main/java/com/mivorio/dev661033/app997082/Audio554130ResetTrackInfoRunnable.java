package com.mivorio.dev661033.app997082;

final class Audio554130ResetTrackInfoRunnable
    implements Runnable
{
    final Audio554130 audio;
    final AudioItem item;

    Audio554130ResetTrackInfoRunnable(Audio554130 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.pendingTask = null; audio.pendingItem = null;
        // Here trackInfoScrollY is reset before the fields are filled, which is the reverse of
        // the order in Audio554130TrackInfoCallback.
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        // With no metadata available, every field except title and description is blank.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
