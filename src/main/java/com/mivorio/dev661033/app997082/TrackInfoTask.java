package com.mivorio.dev661033.app997082;

import android.os.AsyncTask;

/**
 * The track-info lookup a player screen keeps while dialog 3 ("getting track info") is open:
 * {@link MetadataTask} for live streams, {@link FileInfoTask} and {@link AssetInfoTask} for tags.
 * The screen cancels it with cancel(true) when dialog 3 is cancelled or the screen is destroyed;
 * a cancelled task delivers nothing to its callback.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
