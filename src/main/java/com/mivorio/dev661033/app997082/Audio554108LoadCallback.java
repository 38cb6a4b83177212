package com.mivorio.dev661033.app997082;

final class Audio554108LoadCallback
implements MetadataTask.LoadCallback
{
    final Audio554108 outer;

    final AudioItem item;

    Audio554108LoadCallback(Audio554108 activity, AudioItem audioItem)
    {
        super();
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the URL in lastBadHtml. Every other error code is ignored.
        if(errorCode == -3 || errorCode == -1)
        {
            outer.lastBadHtml = url;
            return;
        }
    }
}
