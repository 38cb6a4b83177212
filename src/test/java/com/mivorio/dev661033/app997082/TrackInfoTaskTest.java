/*
 * Drives the track-info tasks end to end and checks what reaches their callbacks. MetadataTask
 * runs against a local SHOUTcast-style server and against a plain HTTP server. AssetInfoTask and
 * FileInfoTask run against metadata registered on Robolectric's MediaMetadataRetriever shadow.
 * Each test starts a task, then calls finish, which waits for the background result and then runs
 * the main looper, so anything the task delivers through the main thread has happened before the
 * assertions. Recorder keeps the order of MetadataTask callbacks, and Tags keeps the last
 * TrackInfo.
 */
package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What a MetadataTask delivered, in order. */
    static final class Recorder implements MetadataTask.LoadCallback {
        /**
         * Entries are "onLoaded" or "onError <url> <code>", so comparing its toString checks both
         * which callbacks came and in what order.
         */
        final List<String> calls = new ArrayList<>();
        ShoutcastInfo info;

        @Override
        public void onLoaded(ShoutcastInfo info) {
            this.info = info;
            calls.add("onLoaded");
        }

        @Override
        public void onError(String url, int code) {
            calls.add("onError " + url + " " + code);
        }
    }

    static final class Tags implements TrackInfoCallback {
        TrackInfo trackInfo;

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            this.trackInfo = trackInfo;
        }
    }

    /**
     * get() blocks until the background work ends, and idling the main looper afterwards runs what
     * the task posted there. In the reverse order the looper could be idled before anything was
     * posted.
     */
    private static void finish(TrackInfoTask<?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void metadataTaskReadsTheListenersAndTitleTheServerComputed() throws Exception {
        File song = folder.newFile("Live, Loud.mp3");
        // Only the name and a nonempty body matter: the server loops over these bytes, 1200 per
        // tenth of a second at 96 kbit/s (96*1000/8/10), and reports the file name as song title.
        Files.write(song.toPath(), new byte[4000]);
        // Port 0 takes a free port; 8 is the listener limit and 96 the bitrate, both echoed back
        // on the status line.
        ShoutcastServer server = new ShoutcastServer(song, 0, 8, 96);
        server.start();
        // Two clients from one address, each streaming (a byte read) before the page is asked.
        try (InputStream listener = new URL("http://127.0.0.1:" + server.port() + "/").openStream();
             InputStream other = new URL("http://127.0.0.1:" + server.port() + "/").openStream()) {
            // The server counts a client before it sends the response headers, so one byte read
            // from each stream proves both are counted before the status page is asked.
            listener.read();
            other.read();
            Recorder recorder = new Recorder();
            MetadataTask task = new MetadataTask(recorder);
            // The task gets the stream address, not the status page, so the counts below can only
            // arrive if it derives the page from that address's host and port.
            task.execute("http://127.0.0.1:" + server.port() + "/;stream.mp3");
            finish(task);

            assertEquals("[onLoaded]", recorder.calls.toString());
            ShoutcastInfo info = recorder.info;
            assertEquals(2, info.currentListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(2, info.peakListeners);
            assertEquals(8, info.maxListeners);
            assertEquals(96, info.bitrate);
            assertEquals(1, info.status);
            assertEquals("Live, Loud.mp3", info.getSongTitle());
        } finally {
            server.stop();
        }
    }

    /** A MetadataTask against a server that answers every request with status and page. */
    private static void assertErrorThenNull(int status, String page, int code) throws Exception {
        // Backlog 0 lets the JDK pick its default, and port 0 takes a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            Recorder recorder = new Recorder();
            MetadataTask task = new MetadataTask(recorder);
            task.execute(url);
            finish(task);
            // An error naming the exact requested URL must come first, then onLoaded with a null
            // info.
            assertEquals("[onError " + url + " " + code + ", onLoaded]", recorder.calls.toString());
            assertNull(recorder.info);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aServerWithNo7HtmlLineGivesErrorWithItsCodeThenNull() throws Exception {
        // A 200 page without the status line and a 404 must each yield their own code; the test
        // pins these as -1 and -3.
        assertErrorThenNull(200, "<html><body><h1>Icecast Status</h1></body></html>", -1);
        assertErrorThenNull(404, "not here", -3);
    }

    @Test
    public void assetInfoTaskGivesTheTagsTheRetrieverHoldsForTheAssetTrack() throws Exception {
        AssetFileDescriptor afd =
                RuntimeEnvironment.getApplication().getAssets().openFd("Audio554047/playlist_2/a.mp3");
        // The shadow looks metadata up by data source, so the key is built from the same
        // descriptor, offset and length that the task receives.
        DataSource source =
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lab");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Tags tags = new Tags();
        AssetInfoTask task = new AssetInfoTask(tags);
        task.execute(afd);
        finish(task);

        assertEquals("Tone A", tags.trackInfo.title);
        assertEquals("Lab", tags.trackInfo.artist);
        assertEquals("Tones", tags.trackInfo.album);
        assertEquals("2019", tags.trackInfo.year);
    }

    @Test
    public void fileInfoTaskLeavesMissingTagsAndAYearOfZeroEmpty() throws Exception {
        String path = folder.newFile("b.mp3").getPath();
        // For a file, the shadow key is its path string; artist and album are never registered.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone B");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "0");
        Tags tags = new Tags();
        FileInfoTask task = new FileInfoTask(tags);
        task.execute(path);
        finish(task);

        assertEquals("Tone B", tags.trackInfo.title);
        // A missing tag comes back as an empty string rather than null, and a year of "0" is
        // blanked too.
        assertEquals("", tags.trackInfo.artist);
        assertEquals("", tags.trackInfo.year);
    }
}
