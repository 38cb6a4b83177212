package com.mivorio.dev661033.app997082;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/** Copies a URL into a file, reporting progress to a listener that may cancel the copy. */
public final class UrlDownloader {
    public interface Listener {
        /** Bytes between two onProgress calls; read after setTotalBytes. */
        int getProgressInterval();

        /** The size announced by the server, or -1 when it is unknown. */
        void setTotalBytes(long bytes);

        /** Returns true to cancel the download. */
        boolean onProgress(long bytesSoFar);
    }

    private UrlDownloader() {
    }

    /**
     * Sends Accept: acceptHeader and refuses an answer whose content type is one of
     * unacceptableMimeTypes (for example an HTML error page instead of audio). A failed or
     * cancelled download leaves no file behind, so it is never taken for a cached one.
     */
    public static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code >= 400)
                    throw new IOException("HTTP " + code + " " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes)
                    if (unacceptable.equalsIgnoreCase(mimeType))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + url);
            }
            listener.setTotalBytes(connection.getContentLength());
            int interval = listener.getProgressInterval();
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(to);
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                long reported = 0;
                boolean cancelled = false;
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    if (total - reported >= interval) {
                        reported = total;
                        cancelled = listener.onProgress(total);
                    }
                }
                complete = !cancelled;
            }
            finally {
                in.close();
                if (out != null)
                    out.close();
                if (!complete)
                    to.delete();
            }
        }
        finally {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }
}
