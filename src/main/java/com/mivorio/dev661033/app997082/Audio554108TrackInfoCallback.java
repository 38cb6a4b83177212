/*
 * Receives a track-info lookup result for one item, copies it into the activity's track-info
 * fields and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554108TrackInfoCallback
implements TrackInfoCallback
{
    final Audio554108 outer;

    final AudioItem item;

    Audio554108TrackInfoCallback(Audio554108 activity, AudioItem audioItem)
    {
        super();
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.clearLoadingState();
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year to empty strings; a non-null result is
        // copied field by field as given.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is blanked on this path whatever the result.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
