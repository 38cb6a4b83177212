package com.mivorio.dev661033.app997082;

/**
 * Fallback that shows only the item's title and description, with every other track info field
 * blanked.
 */
final class Audio554075$18 implements Runnable
{
    private final AudioItem item;
    private final Audio554075 audio;

    Audio554075$18(final Audio554075 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio554075.access$4500(audio);
        Audio554075.access$4700(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio554075.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
};
