package com.mivorio.dev661033.app997082;

final class Audio554119$16 implements ShoutcastInfoLoader.Listener
{
    final Audio554119 this$0;
    final AudioItem val$a;

    Audio554119$16(Audio554119 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void onLoadResult(ShoutcastInfo shoutcastinfo)
    {
        // Hands the result and the captured item to the enclosing activity.
        Audio554119.access$2900(this$0, val$a, shoutcastinfo);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // The message is stored only for codes -3 and -1; other codes are ignored.
        if(i == -3 || i == -1)
            this$0.errorMessage = s;
    }
}
