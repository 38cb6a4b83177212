package com.mivorio.dev661033.app997082;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a track packaged in the app's assets. Execute it with the descriptor from
 * getAssets().openFd(path), which it closes; the callback gets the {@link TrackInfo}, or null when
 * the track cannot be read, on the main thread.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            close(retriever, afd);
        }
    }

    private static void close(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        try {
            retriever.release();
        } catch (IOException ignored) {
            // The tags are read; a failed release leaves nothing to undo.
        }
        try {
            afd.close();
        } catch (IOException ignored) {
            // Likewise.
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
