package com.mivorio.dev661033.app997082;

final class Audio554074$16 implements MetadataTask.LoadListener {
    final Audio554074 outer;
    final AudioItem item;

    Audio554074$16(Audio554074 audio_554074, AudioItem audio_item)
    {
        this.outer = audio_554074;
        this.item = audio_item;
    }
    
    @Override
    public final void onMetadataLoaded(ShoutcastInfo shoutcast_info) {
        Audio554074.access$2900(outer, item, shoutcast_info);
    }

    @Override
    public final void onLoadError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML. Other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1))
            outer.lastBadHtml = html;
    }
}
