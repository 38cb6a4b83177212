/*
 * Track-info listener bound to one Audio554133 and one AudioItem. When a result arrives, it drops
 * the owner's pending task and item. It copies the item's title and description and the result's
 * artist, album and year into the owner's fields, then shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554133TrackInfoCallback implements TrackInfoCallback {
    final Audio554133 owner;
    final AudioItem item;

    Audio554133TrackInfoCallback(Audio554133 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        owner.removeDialog(3);
        owner.mTrackInfoTask = null; owner.mPendingItem = null;
        owner.mTrackInfoTitle = item.title;
        // A null result blanks artist, album and year, so an earlier track's values are not shown.
        if (trackinfo != null) {
            owner.mTrackInfoArtist = trackinfo.artist;
            owner.mTrackInfoAlbum = trackinfo.album;
            owner.mTrackInfoYear = trackinfo.year;
        } else {
            owner.mTrackInfoArtist = "";
            owner.mTrackInfoAlbum = "";
            owner.mTrackInfoYear = "";
        }
        // This is blank in both cases.
        owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
        owner.mShowingTrackInfo = true;
        owner.mTrackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
