package com.mivorio.dev661033.app997082;

// Referenced classes of package com.mivorio.dev661033.app997082:
//            MetadataTask, Audio554126, AudioItem, ShoutcastInfo

final class Audio554126LoadCallback
    implements MetadataTask.LoadCallback
{

    Audio554126LoadCallback(Audio554126 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        // Passes the loaded info on to the outer activity together with the item it was requested
        // for.
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 store the URL; every other status code is ignored.
        if(errorCode == -3 || errorCode == -1)
            outer.streamErrorMessage = url;
    }

    private final Audio554126 outer;
    private final AudioItem item;
}
