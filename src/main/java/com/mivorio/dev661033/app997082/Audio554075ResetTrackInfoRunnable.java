/*
 * Its run closes dialog 3, clears metadataTask and pendingItem, then fills the fields and opens
 * dialog 2. The values match Audio554075TrackInfoCallback's null-info path, but here the scroll is
 * reset before the fields rather than after.
 */
package com.mivorio.dev661033.app997082;

/**
 * Fallback that shows only the item's title and description, with every other track info field
 * blanked.
 */
final class Audio554075ResetTrackInfoRunnable implements Runnable
{
    private final AudioItem item;
    private final Audio554075 audio;

    Audio554075ResetTrackInfoRunnable(final Audio554075 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Both are cleared, so no lookup stays pending while dialog 2 is shown.
        audio.metadataTask = null; audio.pendingItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
};
