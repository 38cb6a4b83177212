/*
 * Track-info listener bound to one Audio554134 and one AudioItem. On a result, it clears infoTask
 * and pendingItem and takes the title and description from the item. It takes artist, album and
 * year from the result, blanks the Shoutcast field and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554134TrackInfoCallback implements TrackInfoCallback {

    final Audio554134 audio;
    final AudioItem item;

    Audio554134TrackInfoCallback(Audio554134 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        audio.removeDialog(3);
        audio.infoTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null result gives empty strings, not nulls, for artist, album and year.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
