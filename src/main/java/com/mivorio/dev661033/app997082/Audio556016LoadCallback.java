package com.mivorio.dev661033.app997082;

final class Audio556016LoadCallback implements MetadataTask.LoadCallback
{
    final Audio556016 audio;
    final AudioItem item;

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        audio.onMetadataLoaded(item, shoutcastinfo);
    }

    /**
     * Only error codes -3 and -1 keep the failing URL in lastBadHtml; any other error is
     * dropped.
     */
    @Override
    public final void onError(String url, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            audio.lastBadHtml = url;
        }
    }

    Audio556016LoadCallback(Audio556016 activity, final AudioItem item)
    {
        audio = activity;
        this.item = item;
    }
}
