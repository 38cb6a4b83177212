package com.mivorio.dev661033.app997082;

final class Audio554074$18 implements Runnable {
    final Audio554074 outer;
    final AudioItem item;

    Audio554074$18(Audio554074 audio_554074, AudioItem audio_item)
    {
        this.outer = audio_554074;
        this.item = audio_item;
    }
    
    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description, and every other track info
        // field blank.
        outer.removeDialog(3);
        Audio554074.access$4500(outer);
        Audio554074.access$4700(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio554074.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
