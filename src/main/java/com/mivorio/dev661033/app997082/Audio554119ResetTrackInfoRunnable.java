/*
 * Shows track info for an item when no data could be fetched: it removes dialog 3, clears the
 * activity's pending task and item, fills title and description from the item, blanks year,
 * artist, album and Shoutcast, and opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev661033.app997082;

final class Audio554119ResetTrackInfoRunnable implements Runnable
{
    final Audio554119 activity;
    final AudioItem item;

    Audio554119ResetTrackInfoRunnable(Audio554119 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.metadataTask = null; activity.pendingItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoYear = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
