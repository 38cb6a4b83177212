/*
 * Passes a loaded Shoutcast result and its item to the activity's showTrackInfo.
 */
package com.mivorio.dev661033.app997082;

final class ShoutcastInfoCallback implements ShoutcastInfoLoader.LoadCallback {
    final Audio554098 activity;
    final AudioItem item;
    ShoutcastInfoCallback(Audio554098 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onLoaded(final ShoutcastInfo result) {
        Audio554098.showTrackInfo(activity, item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other error is ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = message;
        }
    }
}
