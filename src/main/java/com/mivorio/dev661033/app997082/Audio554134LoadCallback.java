package com.mivorio.dev661033.app997082;

final class Audio554134LoadCallback implements MetadataTask.LoadCallback {

    final Audio554134 this$0;
    final AudioItem val$item;

    Audio554134LoadCallback(Audio554134 activity, AudioItem audioitem) {
        this.this$0 = activity;
        this.val$item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // The response is kept only for error codes -3 and -1. Other errors leave lastBadHtml
        // unchanged.
        if (errorCode == -3 || errorCode == -1)
        this.this$0.lastBadHtml = response;
    }
}
