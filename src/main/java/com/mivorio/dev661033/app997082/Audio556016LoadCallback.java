package com.mivorio.dev661033.app997082;

final class Audio556016LoadCallback implements MetadataTask.LoadCallback
{
    final Audio556016 this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        this$0.onMetadataLoaded(val$item, shoutcastinfo);
    }

    /**
     * Only error codes -3 and -1 keep the returned text in lastBadHtml; any other error is
     * dropped.
     */
    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    Audio556016LoadCallback(Audio556016 activity, final AudioItem item)
    {
        this$0 = activity;
        this.val$item = item;
    }
}
