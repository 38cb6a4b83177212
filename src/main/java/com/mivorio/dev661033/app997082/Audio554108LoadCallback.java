package com.mivorio.dev661033.app997082;

final class Audio554108LoadCallback
implements MetadataTask.LoadCallback
{
    final Audio554108 outer;

    final AudioItem item;

    Audio554108LoadCallback(Audio554108 audio554108, AudioItem audioitem)
    {
        super();
        outer = audio554108;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the string in lastBadHtml. Every other error code is ignored.
        if(i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
            return;
        }
    }
}
