package com.mivorio.dev661033.app997082;

/**
 * One reading of a SHOUTcast v1 server's /7.html page, whose body is the line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * A status other than 0 means the stream is online.
 */
final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The song playing now; "" when the server names none. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * "No stream info": the screens compare against this one object by identity and then show the
     * track's own title and description only.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }
}
