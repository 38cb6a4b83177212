/*
 * Takes the result of a track info lookup for one item, fills the activity's track info fields and
 * then shows dialog 2. Title and description always come from the item. Artist, album and year
 * come from the result, or are blank when it is null.
 */
package com.mivorio.dev661033.app997082;

final class Audio556016TrackInfoCallback implements TrackInfoCallback
{
    final Audio556016 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        // Task and pending item are cleared first, so the activity holds no request for this item.
        audio.metadataTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Views are filled before showDialog so the dialog opens with these values.
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }

    Audio556016TrackInfoCallback(Audio556016 activity, final AudioItem item)
    {
        audio = activity;
        this.item = item;
    }
}
