package com.mivorio.dev661033.app997082;

final class Audio554047LoadCallback
    implements MetadataTask.LoadCallback
{
    final Audio554047 activity;
    final AudioItem item;

    Audio554047LoadCallback(Audio554047 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 record the URL; other codes leave lastBadHtml as it was.
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = url;
    }
}
