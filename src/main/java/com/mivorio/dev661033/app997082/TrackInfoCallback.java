package com.mivorio.dev661033.app997082;

/**
 * Receives the tags that {@link FileInfoTask} or {@link AssetInfoTask} read, on the main thread.
 */
interface TrackInfoCallback {

    /** trackInfo is null when the track could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
