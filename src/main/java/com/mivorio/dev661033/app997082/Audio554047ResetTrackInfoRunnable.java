/*
 * Resets an Audio554047's track-info state to the bare item and reopens its details. It removes
 * dialog 3, drops the running lookup and pending track, empties artist, album, year and stream
 * text, keeps the item's title and description, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554047ResetTrackInfoRunnable
    implements Runnable
{
    final Audio554047 activity;
    final AudioItem item;

    Audio554047ResetTrackInfoRunnable(Audio554047 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.pendingTrack = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
