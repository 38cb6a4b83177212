/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and comment
 * emptied and the scroll offset reset to 0, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio556444ResetTrackInfoRunnable implements Runnable {
    final Audio556444                activity;
    final AudioItem                   audioItem;

    Audio556444ResetTrackInfoRunnable(Audio556444 audio, AudioItem item)
    {
        activity = audio;
        audioItem = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The activity's pending lookup task and item are dropped before the dialog shows.
        activity.metadataTask = null; activity.pendingItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackTitle = audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackUrl = audioItem.uri;
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
