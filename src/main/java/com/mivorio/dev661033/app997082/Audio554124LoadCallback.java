package com.mivorio.dev661033.app997082;

final class Audio554124LoadCallback
        implements MetadataTask.LoadCallback
{
    final Audio554124 activity;
    final AudioItem item;

    Audio554124LoadCallback(Audio554124 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        this.activity.loadTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 store the URL on the activity; any other code is ignored.
        if ((code != -3) && (code != -1)) {
            return;
        }
        this.activity.lastBadHtml = url;
    }
}
