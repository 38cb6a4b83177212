/*
 * Routes one AudioItem's stream-metadata result back to Audio554051: a loaded ShoutcastInfo goes
 * to showTrackInfo with that item, and an error may record the failing URL.
 */
package com.mivorio.dev661033.app997082;

final class Audio554051LoadCallback
    implements MetadataTask.LoadCallback
{
    final Audio554051 activity;
    final AudioItem item;

    Audio554051LoadCallback(Audio554051 activity, AudioItem item)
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
        // Only -3 and -1 set lastBadHtml; other codes keep its old value.
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = url;
    }
}
