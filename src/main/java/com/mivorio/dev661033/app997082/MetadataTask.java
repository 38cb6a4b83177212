package com.mivorio.dev661033.app997082;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTcast v1 status page /7.html of a live stream's server and parses its line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
 * into a {@link ShoutcastInfo}. Execute it with the stream URL; the page is asked at the same
 * scheme, host and port.
 *
 * On failure the callback gets onError(url, code) and then onLoaded(null), so the screen's
 * progress dialog closes. The codes: -1 the URL is unusable or the reply is not a 7.html line,
 * -3 the server does not answer 200; the screens remember the URL for these two and do not ask it
 * again. -2 is an I/O failure or timeout, which may pass. Both calls come on the main thread.
 */
final class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** The stream result, delivered on the main thread. */
    interface LoadCallback {

        /** info is null after a failure. */
        void onLoaded(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private static final int NOT_7_HTML = -1;
    private static final int IO_FAILED = -2;
    private static final int NOT_OK = -3;

    private static final int TIMEOUT_MS = 15000;
    /** A 7.html page is one short line; more than this is not one (it may be the stream). */
    private static final int MAX_PAGE_BYTES = 8192;
    private static final Pattern BODY =
            Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadCallback callback;
    private String url;
    private int errorCode;

    MetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A SHOUTcast v1 server sends its pages to browsers and the audio stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = NOT_OK;
                return null;
            }
            ShoutcastInfo info = parse(read(connection.getInputStream()));
            if (info == null) {
                errorCode = NOT_7_HTML;
            }
            return info;
        } catch (MalformedURLException e) {
            errorCode = NOT_7_HTML;
            return null;
        } catch (IOException e) {
            errorCode = IO_FAILED;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(url, errorCode);
        }
        callback.onLoaded(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
            return page.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    /** The body's seven fields, or null; the song title keeps any commas it has. */
    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
