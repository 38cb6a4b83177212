/*
 * Writes one AudioItem's details into the Audio556444 screen's track fields when track info
 * arrives, then removes dialog 3 and shows dialog 2. Title and URL always come from the item, and
 * the comment is always blanked.
 */
package com.mivorio.dev661033.app997082;

final class Audio556444TrackInfoCallback implements TrackInfoCallback {
    final Audio556444                activity;
    final AudioItem                   audioItem;

    Audio556444TrackInfoCallback(Audio556444 audio, AudioItem item)
    {
        activity = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        // Both are cleared so the screen no longer refers to the finished lookup or its item.
        activity.metadataTask = null; activity.pendingItem = null;
        activity.trackTitle = audioItem.title;
        if (trackInfo != null)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackUrl = audioItem.uri;
        activity.trackInfoShown = true;
        // Reset to 0 so no earlier scroll offset carries over.
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
