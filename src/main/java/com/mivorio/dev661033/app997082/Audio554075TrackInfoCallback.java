/*
 * Passes a finished track-info lookup for one AudioItem to its Audio554075 screen, filling that
 * screen's track-info fields and switching from dialog 3 to dialog 2. A null result still opens
 * dialog 2, with empty artist, album and year.
 */
package com.mivorio.dev661033.app997082;

final class Audio554075TrackInfoCallback implements TrackInfoCallback
{
    private final AudioItem item;
    private final Audio554075 audio;

    Audio554075TrackInfoCallback(final Audio554075 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        audio.removeDialog(3);
        // Dropping the task and the item ends the lookup before the dialog opens.
        audio.metadataTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
};
