/*
 * Runnable that closes dialog 3 and opens dialog 2 with only the item's title and description,
 * after clearing the activity's pending lookup task and item. Artist, album, year and Shoutcast
 * text are set to empty strings, not left from an earlier track.
 */
package com.mivorio.dev661033.app997082;

final class Audio554124ResetTrackInfoRunnable
        implements Runnable
{
    final Audio554124 activity;
    final AudioItem item;

    Audio554124ResetTrackInfoRunnable(Audio554124 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null; this.activity.pendingTrackItem = null;
        // The scroll offset is reset to 0, so the info opens at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
