package com.mivorio.dev661033.app997082;

final class Audio556444LoadCallback implements MetadataTask.LoadCallback {
    final Audio556444                activity;
    final AudioItem                   audioItem;

    Audio556444LoadCallback(Audio556444 Audio556444, AudioItem audioitem)
    {
        activity = Audio556444;
        audioItem = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo result)
    {
        // Load results go to the activity and item this listener was built with.
        activity.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only messages with codes -3 and -1 are kept; all others are ignored.
        if ((code == -3) || (code == -1))
            activity.metadataMessage = message;
    }
}
