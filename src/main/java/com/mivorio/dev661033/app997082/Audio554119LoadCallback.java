package com.mivorio.dev661033.app997082;

final class Audio554119LoadCallback implements MetadataTask.LoadCallback
{
    final Audio554119 this$0;
    final AudioItem val$a;

    Audio554119LoadCallback(Audio554119 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        // Hands the result and the captured item to the enclosing activity.
        this$0.showTrackInfo(val$a, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // The message is stored only for codes -3 and -1; other codes are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
