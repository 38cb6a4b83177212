/*
 * Metadata load listener tied to one Audio554130 and one AudioItem. A successful load hands the
 * ShoutcastInfo and that item to loadTrackInfo, and a failure may record the URL.
 */
package com.mivorio.dev661033.app997082;

final class Audio554130LoadCallback implements MetadataTask.LoadCallback
{
    final Audio554130 audio;
    final AudioItem item;

    Audio554130LoadCallback(Audio554130 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata)
    {
        audio.loadTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the URL in lastBadHtml. Other codes are ignored.
        if(errorCode == -3 || errorCode == -1)
            audio.lastBadHtml = url;
    }
}
