/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast text blanked, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev661033.app997082;

final class Audio554108ResetTrackInfoRunnable
implements Runnable
{
    final Audio554108 outer;

    final AudioItem item;

    Audio554108ResetTrackInfoRunnable(Audio554108 activity, AudioItem audioItem)
    {
        super();
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearLoadingState();
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // refreshTrackInfoFields runs only after every field is assigned, so it sees the complete
        // new set of values.
        outer.refreshTrackInfoFields();
        // Here showingTrackInfo is set after trackInfoScrollY has already been reset, not before as in
        // the track-info callback.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
