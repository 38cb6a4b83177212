/*
 * Fallback that shows Audio554051's track details from the AudioItem alone: the Runnable removes
 * dialog 3, nulls the pending task and item, and sets every trackInfo field before showDialog(2).
 */
package com.mivorio.dev661033.app997082;

final class Audio554051ResetTrackInfoRunnable
    implements Runnable
{
    final Audio554051 activity;
    final AudioItem item;

    Audio554051ResetTrackInfoRunnable(Audio554051 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingTask = null; activity.pendingItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are always empty here, so only the title and
        // description carry text.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
