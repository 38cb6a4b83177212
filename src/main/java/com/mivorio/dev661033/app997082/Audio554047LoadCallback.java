package com.mivorio.dev661033.app997082;

final class Audio554047LoadCallback
    implements MetadataTask.LoadCallback
{
    final Audio554047 activity;
    final AudioItem item;

    Audio554047LoadCallback(Audio554047 activity1, AudioItem audioitem)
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
        // Only status codes -3 and -1 record the text; other codes leave lastBadHtml as it was.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
