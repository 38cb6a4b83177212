package com.mivorio.dev661033.app997082;

final class Audio554133LoadCallback implements MetadataTask.LoadCallback {
    final Audio554133 owner;
    final AudioItem item;

    Audio554133LoadCallback(Audio554133 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo result) {
        // The load result is passed to the owner together with the item this listener was created
        // for.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two error codes keep the failing URL on the owner; any other code is
        // ignored.
        if ((errorCode == -3) || (errorCode == -1))
            owner.mLastBad7Html = url;
    }
}
