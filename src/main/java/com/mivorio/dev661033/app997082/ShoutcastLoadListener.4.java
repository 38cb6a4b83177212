/*
 * Receives the outcome of a Shoutcast load for one AudioItem: a success goes on to Audio554142
 * through access$2900. For error codes -3 and -1 the raw text is kept in lastHtml, and other codes
 * are ignored.
 */
package com.mivorio.dev661033.app997082;

final class ShoutcastLoadListener implements ShoutcastLoader.Listener
{
    final Audio554142 audio;
    final AudioItem item;

    ShoutcastLoadListener(Audio554142 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo)
    {
        Audio554142.access$2900(this.audio, item, shoutcastInfo);
    }

    @Override
    public final void onError(String raw_shoutcast, int error_code)
    {
        if (error_code == -3 || error_code == -1) {
            this.audio.lastHtml = raw_shoutcast;
        }
    }
}
