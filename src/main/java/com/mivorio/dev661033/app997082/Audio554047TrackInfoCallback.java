/*
 * Finishes a tag lookup on an Audio554047. It removes dialog 3, clears the lookup and pending
 * track, copies the item's title and description and the result's artist, album and year, empties
 * the stream text, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554047TrackInfoCallback
    implements TrackInfoCallback
{
    final Audio554047 activity;
    final AudioItem item;

    Audio554047TrackInfoCallback(Audio554047 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        // A null result, which AssetInfoTask delivers for an unreadable track, still opens the
        // dialog, with artist, album and year as empty strings.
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
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
