package com.mivorio.dev661033.app997082;

/**
 * Metadata listener for one item; results are passed to showTrackInfo together with that item.
 */
final class Audio554075LoadCallback implements MetadataTask.LoadCallback
{
    private final AudioItem item;
    private final Audio554075 audio;

    Audio554075LoadCallback(final Audio554075 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // only these two error codes keep the url
        if (errorCode == -3 ||
            errorCode == -1)
        {
            // Other codes leave the previously stored url unchanged.
            audio.lastBadHtml = url;
        }
    }
};
