/*
 * Shows dialog 2 for an AudioItem that has no fetched metadata. Dialog 3 is dropped and
 * mTrackInfoTask and mPendingItem are cleared, then title and description come from the item and
 * the other fields become empty.
 */
package com.mivorio.dev661033.app997082;

final class Audio554133ResetTrackInfoRunnable implements Runnable {
    final Audio554133 owner;
    final AudioItem item;

    Audio554133ResetTrackInfoRunnable(Audio554133 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.mTrackInfoTask = null; owner.mPendingItem = null;
        // Scroll resets to 0 before the fields are written.
        owner.mTrackInfoScrollY = 0;
        owner.mTrackInfoTitle = item.title;
        owner.mTrackInfoArtist = "";
        owner.mTrackInfoAlbum = "";
        owner.mTrackInfoYear = "";
        owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
        owner.mShowingTrackInfo = true;
        owner.showDialog(2);
    }
}
