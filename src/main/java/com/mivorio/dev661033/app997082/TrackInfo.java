package com.mivorio.dev661033.app997082;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track (title, artist, album, year) as the platform's metadata retriever reads
 * them. A tag the track lacks is "", and so is a year of "0".
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String y = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        year = "0".equals(y) ? "" : y;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
