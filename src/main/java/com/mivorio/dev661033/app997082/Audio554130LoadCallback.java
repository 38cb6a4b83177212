package com.mivorio.dev661033.app997082;

final class Audio554130LoadCallback implements MetadataTask.LoadCallback
{
    final Audio554130 audio;
    final AudioItem item;

    Audio554130LoadCallback(Audio554130 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata)
    {
        audio.loadTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the string in lastBadHtml. Other codes are ignored.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
