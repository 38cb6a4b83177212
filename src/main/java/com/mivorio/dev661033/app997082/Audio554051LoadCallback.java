package com.mivorio.dev661033.app997082;

final class Audio554051LoadCallback
    implements MetadataTask.LoadCallback
{
    final Audio554051 activity;
    final AudioItem item;

    Audio554051LoadCallback(Audio554051 activity1, AudioItem audioitem)
    {
        activity = activity1;
        item = audioitem;

    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
