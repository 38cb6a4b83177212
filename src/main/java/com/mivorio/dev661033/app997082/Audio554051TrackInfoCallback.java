/*
 * Receives the TrackInfo read for one AudioItem and shows it in Audio554051's details: it removes
 * dialog 3, nulls the pending task and item, copies the tags into the trackInfo fields and calls
 * showDialog(2).
 */
package com.mivorio.dev661033.app997082;

final class Audio554051TrackInfoCallback
    implements TrackInfoCallback
{
    final Audio554051 activity;
    final AudioItem item;

    Audio554051TrackInfoCallback(Audio554051 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.pendingTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackinfo sets artist, album and year to empty strings, so an earlier item's
        // values never remain.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is always empty on this path, since a TrackInfo carries no stream
        // figures.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
