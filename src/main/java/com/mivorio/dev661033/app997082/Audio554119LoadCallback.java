/*
 * Connects a MetadataTask lookup for one AudioItem to the Audio554119 activity: a successful load
 * reaches showTrackInfo together with the item the lookup was started for, and failures go to
 * onError.
 */
package com.mivorio.dev661033.app997082;

final class Audio554119LoadCallback implements MetadataTask.LoadCallback
{
    final Audio554119 activity;
    final AudioItem item;

    Audio554119LoadCallback(Audio554119 activity, AudioItem item)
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
        // The URL is stored only for codes -3 and -1; other codes are ignored.
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = url;
    }
}
