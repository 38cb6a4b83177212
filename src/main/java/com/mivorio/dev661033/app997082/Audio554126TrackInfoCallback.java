/*
 * Takes a TrackInfo result for one AudioItem and copies its artist, album and year onto the outer
 * object, with title and description taken from the item. Dialog 3 is removed and the pending task
 * and track references are cleared before any field is written. Dialog 2 is shown last.
 */
package com.mivorio.dev661033.app997082;

// Referenced classes of package com.mivorio.dev661033.app997082:
//            TrackInfoCallback, TrackInfo, Audio554126, AudioItem

final class Audio554126TrackInfoCallback
    implements TrackInfoCallback
{

    Audio554126TrackInfoCallback(Audio554126 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.pendingTask = null; outer.pendingTrack = null;
        outer.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year to empty strings, so values from an
        // earlier track are not left behind.
        if(null != trackinfo)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }

    private final Audio554126 outer;
    private final AudioItem item;
}
