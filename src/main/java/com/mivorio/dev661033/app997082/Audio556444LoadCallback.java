/*
 * Hands the result of a metadata load for one AudioItem back to the Audio556444 screen: a loaded
 * ShoutcastInfo goes to showTrackInfo with that item, while a failed load may record its URL in
 * lastBadHtml.
 */
package com.mivorio.dev661033.app997082;

final class Audio556444LoadCallback implements MetadataTask.LoadCallback {
    final Audio556444                activity;
    final AudioItem                   audioItem;

    Audio556444LoadCallback(Audio556444 audio, AudioItem item)
    {
        activity = audio;
        audioItem = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo result)
    {
        activity.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only filenames with codes -3 and -1 are kept; all others are ignored.
        if ((errorCode == -3) || (errorCode == -1))
            activity.lastBadHtml = url;
    }
}
