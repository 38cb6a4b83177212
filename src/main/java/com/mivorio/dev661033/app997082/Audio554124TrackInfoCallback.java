/*
 * Delivers one AudioItem's tag lookup result to the Audio554124 activity: it removes dialog 3,
 * clears the pending task and item, copies the item's title and description and the result's
 * artist, album and year into the activity's fields, and opens dialog 2 from the top.
 */
package com.mivorio.dev661033.app997082;

final class Audio554124TrackInfoCallback
        implements TrackInfoCallback
{
    final Audio554124 activity;
    final AudioItem item;

    Audio554124TrackInfoCallback(Audio554124 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null; this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks the three tag fields so an earlier track's values do not remain on
        // the activity.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(2);
    }
}
