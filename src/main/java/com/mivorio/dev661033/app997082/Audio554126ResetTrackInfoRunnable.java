/*
 * Fills the outer object's track-info fields from one AudioItem alone. Title and description come
 * from the item, and artist, album, year and comment are blanked. The pending task and track are
 * cleared, dialog 3 is removed and dialog 2 is shown.
 */
package com.mivorio.dev661033.app997082;

// Referenced classes of package com.mivorio.dev661033.app997082:
//            Audio554126, AudioItem

final class Audio554126ResetTrackInfoRunnable
    implements Runnable
{

    Audio554126ResetTrackInfoRunnable(Audio554126 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingTask = null; outer.pendingTrack = null;
        // Scroll offset goes to 0 here before any field is set, unlike the track-info callback,
        // which resets it last.
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audio554126 outer;
    private final AudioItem item;
}
