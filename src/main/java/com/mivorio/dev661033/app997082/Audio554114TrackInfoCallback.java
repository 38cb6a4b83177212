/*
 * Takes the result of a tag lookup for one item and shows it through the owner. It removes dialog
 * 3, forgets the running task and pending item, copies title and description from the item and
 * artist, album and year from the TrackInfo, clears the stream text and scroll offset, and opens
 * dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554114TrackInfoCallback implements TrackInfoCallback {
    

    /**
     *
     * Constructor.
     *
     */
    Audio554114TrackInfoCallback(final com.mivorio.dev661033.app997082.Audio554114 owner,
                                                final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }




    /**
     *
     * Show track information.
     *
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null; owner.pendingItem = null;

        owner.trackInfoTitle = item.title;
        // A null TrackInfo gives empty artist, album and year instead of keeping an earlier
        // track's values.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;

        owner.showDialog(2);
    }

    private final AudioItem item;
    final com.mivorio.dev661033.app997082.Audio554114 owner;
}
