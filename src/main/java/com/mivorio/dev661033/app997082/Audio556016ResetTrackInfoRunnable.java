/*
 * Runnable that replaces Audio556016's track info with a record built from one item: it removes
 * dialog 3 and clears the metadata task and pending item.
 */
package com.mivorio.dev661033.app997082;

final class Audio556016ResetTrackInfoRunnable
    implements Runnable
{

    Audio556016ResetTrackInfoRunnable(Audio556016 activity, final AudioItem item)
    {
        this.audio = activity;
        this.item = item;
    }

    final Audio556016 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The request is cleared before dialog 2 is shown. Only the title and description come
        // from the item; artist, album, year and Shoutcast text are left empty and the scroll
        // offset starts at 0.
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
}
