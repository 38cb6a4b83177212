/*
 * Runnable that ends a track-info lookup without tag data. It removes the owner's dialog 3,
 * forgets the running task and pending item, sets the owner's info fields to the item's title and
 * description with empty artist, album, year and stream text and a scroll offset of 0, and opens
 * dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class Audio554114ResetTrackInfoRunnable implements Runnable {
    

    /**
     *
     * Constructor.
     *
     */
    Audio554114ResetTrackInfoRunnable(final com.mivorio.dev661033.app997082.Audio554114 owner,
                                                final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }




    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null; owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }




    private final AudioItem item;
    final com.mivorio.dev661033.app997082.Audio554114 owner;
}
